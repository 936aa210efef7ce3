package app.dorvatia.reader

/** Delete the picker session. */

internal fun deletePickerSession(
    token: String,
    session: PhotosPicker.Session,
): Unit = PhotosPicker.deleteSession(token, session.id)
