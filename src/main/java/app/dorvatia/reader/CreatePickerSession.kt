package app.dorvatia.reader

/** Create a new picker session. */

private fun createPickerSession(token: String): PhotosPicker.Session = PhotosPicker.createSession(token)
