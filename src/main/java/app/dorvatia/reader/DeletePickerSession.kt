package app.dorvatia.reader

import kotlin.jvm.internal.Ref

/** Delete the picker session. */

internal fun deletePickerSession(
    token: String,
    session: Ref.ObjectRef<PhotosPicker.Session>,
): Unit = PhotosPicker.deleteSession(token, session.element.id)
