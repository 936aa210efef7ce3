package app.dorvatia.reader

/** Create a new picker session. */

internal fun createPickerSession(token: String): PhotosPicker.Session = PhotosPicker.createSession(token)
