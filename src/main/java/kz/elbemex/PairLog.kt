package kz.elbemex

import android.content.Context
import java.io.File

/**
 * Participant dataset: on SAVE, appends ONE row = meter glucose + that capture's
 * camera PPG feature vector + context (meal state, participant, time) to a CSV
 * in private app storage.
 */
object PairLog {

    private val HEADER = listOf(
        "time_ms", "participant", "source",
        "meal_state", "minutes_after_meal", "glucose_mmol", "camera_capture_ms", "ai_estimate_mmol",
        // watch_bpm / spo2_percent / acceleration / on_body are written empty.
        "watch_bpm", "spo2_percent", "acceleration", "on_body",
    ) + FEATURES.map { "ppg_$it" }

    private fun file(c: Context) = File(c.applicationContext.filesDir, "glucose_pairs_v2.csv")

    fun count(c: Context): Int {
        val f = file(c)
        return if (f.exists()) (f.readLines().size - 1).coerceAtLeast(0) else 0
    }

    @Synchronized
    fun append(
        c: Context,
            glucose: Double,
        captureMs: Long,
        ai: GlucoseAiModel.Result,
        participant: String,
        meal: String,
        minutes: Int?,
    ) {
        val f = file(c)
        if (!f.exists()) f.writeText(HEADER.joinToString(",") + "\n")
        val row = arrayOf(
            System.currentTimeMillis().toString(),
            sanitize(participant),
            "камера",
            sanitize(meal),
            minutes?.toString() ?: "",
            num(glucose),
            captureMs.toString(),
            num(ai.mmol),
            // watch / motion columns stay empty
            "", "", "", "",
        ).toList() + FEATURES.map { num(ai.features[it]) }
        f.appendText(row.joinToString(",") + "\n")
    }

    private fun sanitize(s: String): String = s.replace(",", " ").replace("\n", " ")
}
