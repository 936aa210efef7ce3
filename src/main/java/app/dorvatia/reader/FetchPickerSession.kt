package app.dorvatia.reader

import kotlin.jvm.internal.Ref

/** Fetch the current picker session. */

internal fun fetchPickerSession(
    token: String,
    session: Ref.ObjectRef<PhotosPicker.Session>,
): PhotosPicker.Session = PhotosPicker.getSession(token, session.element.id)
