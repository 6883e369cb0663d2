/*
 * Every call works on the whole list. add loads all stored entries, appends one stamped with the
 * current time, and writes the full JSON array back. Both methods are synchronized on the same
 * instance, so two adds through one store cannot interleave.
 */
package kz.elbemex

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain readings history in mmol/L, kept as JSON in private SharedPreferences
 * and capped at the last 300 entries.
 */
class HistoryStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("elbemex_history", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<Reading> = try {
        val arr = JSONArray(prefs.getString("items", "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                // An entry without an "hr" field reads as 0.0.
                Reading(it.getLong("at"), it.getDouble("v"), it.getString("s"), it.optDouble("hr", 0.0))
            }
        }
    } catch (_: Exception) { emptyList() }

    @Synchronized
    fun add(mmol: Double, source: String, hr: Double = 0.0) {
        val list = (all() + Reading(System.currentTimeMillis(), mmol, source, hr)).takeLast(300)
        val arr = JSONArray()
        for (r in list) arr.put(JSONObject().put("at", r.at).put("v", r.mmol).put("s", r.source).put("hr", r.hr))
        // apply() writes to disk in the background. The in-memory value updates at once, so the
        // next all() already sees the new entry.
        prefs.edit().putString("items", arr.toString()).apply()
    }

    companion object {
        const val METER = "глюкометр"
        const val SCAN = "скан"
    }
}
