package app.dorvatia.reader

/** List one page of picked-media items. */

internal fun listPickedPage(
    token: String,
    session: PhotosPicker.Session,
    pageToken: String?,
): PhotosPicker.PickedPage = PhotosPicker.listPicked(token, session.id, pageToken)
