package kz.elbemex

import android.content.Context
import java.io.File

/**
 * Capture dataset: every finished capture, with the AI's estimate and its full PPG
 * feature vector, appended to a CSV in the app's private files directory.
 *
 * Columns: idx, capture_ms, ai_mmol, ppg_<each FEATURE>.
 */
object CaptureLog {
    private fun file(c: Context) = File(c.applicationContext.filesDir, "captures_v3.csv")

    @Synchronized
    fun append(c: Context, captureMs: Long, r: GlucoseAiModel.Result) {
        val f = file(c)
        if (!f.exists()) {
            val header = listOf("idx", "capture_ms", "ai_mmol") + FEATURES.map { "ppg_$it" }
            f.writeText(header.joinToString(",") + "\n")
        }
        // idx = current line count of the file (header included).
        val idx = f.readLines().size
        val row = listOf(idx.toString(), captureMs.toString(), num(r.mmol)) +
            FEATURES.map { num(r.features[it]) }
        f.appendText(row.joinToString(",") + "\n")
    }
}
