package app.dorvatia.reader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Turns the crumb log + system exit reasons into a plain-English line - purely
 *  descriptive: which stage was reached, and what Android recorded about how the app
 *  stopped. It never claims why the process was killed. */
object DiagState {

    class Exit(val label: String, val abnormal: Boolean, val timestampMs: Long)

    private fun fmt(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))

    /** [crumbs]: every "T stage" line, oldest first. [exit]: the latest system exit record,
     *  or null if none was found. Returns null only when there are no crumbs and the most
     *  recent exit (if any) was a normal stop. */
    fun summarize(crumbs: List<String>, exit: Exit?): String? {
        val last = crumbs.lastOrNull { it.isNotBlank() }
        if (last == null) {
            // No stage record: report an abnormal exit descriptively, otherwise stay silent.
            return if (exit != null && exit.abnormal)
                "Previous app exit: ${exit.label} at ${fmt(exit.timestampMs)}. Stage unknown " +
                    "(no stage record exists: this exit happened before this version, or " +
                    "outside a Read). It may be unrelated to the Read button."
            else null
        }
        /**
         * A crumb is "<millis> <stage>". An unparseable time becomes 0, which prints "unknown
         * time" and makes any exit record count as matching.
         */
        val ts = last.substringBefore(' ').toLongOrNull() ?: 0L
        val stage = last.substringAfter(' ')
        /**
         * A terminal stage means the run ended on its own, so no exit record is consulted.
         */
        val terminal = stage == "done" || stage.startsWith("error") || stage == "parse_unparseable"
        val base = "Last Read run: last stage reached = $stage at " +
            if (ts > 0) fmt(ts) else "unknown time"
        if (terminal) return base
        if (exit == null) {
            // Without an exit record the reason stays unknown.
            return "$base (the app stopped before finishing; exit reason not available on this Android version)"
        }
        // A system exit record only explains the run if it happened at or after the crumb.
        return if (exit.timestampMs >= ts)
            "$base (the app stopped before finishing). System exit reason: ${exit.label} at ${fmt(exit.timestampMs)}."
        else
            "$base (the app stopped before finishing). No matching system exit record found; " +
                "the latest recorded exit (${exit.label}, ${fmt(exit.timestampMs)}) is older than this run."
    }
}
