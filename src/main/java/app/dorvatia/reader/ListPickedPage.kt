package app.dorvatia.reader

import kotlin.jvm.internal.Ref

/** List one page of picked-media items. */

internal fun listPickedPage(
    token: String,
    session: Ref.ObjectRef<PhotosPicker.Session>,
    pageToken: Ref.ObjectRef<String?>,
): PhotosPicker.PickedPage = PhotosPicker.listPicked(token, session.element.id, pageToken.element)
