package app.dorvatia.reader

/** Fetch the current picker session. */

internal fun fetchPickerSession(
    token: String,
    session: PhotosPicker.Session,
): PhotosPicker.Session = PhotosPicker.getSession(token, session.id)
