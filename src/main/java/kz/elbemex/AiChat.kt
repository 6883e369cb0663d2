/*
 * Sends chat questions about blood glucose and appends replies to a shared observable message
 * list. When a key is available, send builds the recent conversation, attaches a summary of the
 * latest readings to the newest question and posts it to a messages API on a background thread.
 * Without a key, the reply comes from LocalBot instead. Either way the reply is appended and busy
 * is cleared on the main thread.
 */
package kz.elbemex

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Живой AI-чат: напрямую к Anthropic API с контекстом последних замеров. */
object AiChat {
    /**
     * Appended to in order: the user's message first, then exactly one reply per send call.
     */
    val messages: SnapshotStateList<ChatMsg> = mutableStateListOf()
    /**
     * Set to true as soon as send runs and set back to false only when the reply is posted, so it
     * spans the whole round trip.
     */
    var busy by mutableStateOf(false)
    private val main = Handler(Looper.getMainLooper())

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("elbemex_ai", Context.MODE_PRIVATE)

    /** BuildConfig.API_KEY when it is set, else the key saved in the app's preferences; blank when none. */
    private fun embeddedOrSavedKey(c: Context): String =
        BuildConfig.API_KEY.ifBlank { prefs(c).getString("api_key", "") ?: "" }

    /**
     * The key is trimmed before saving; apply writes it asynchronously. A BuildConfig.API_KEY that
     * is not blank still takes precedence over it.
     */
    fun saveKey(c: Context, key: String) = prefs(c).edit().putString("api_key", key.trim()).apply()

    private fun context(readings: List<Reading>): String {
        if (readings.isEmpty()) return "Замеров пока нет."
        // Month names and the decimal separator follow the Russian locale.
        val f = SimpleDateFormat("d MMM HH:mm", Locale("ru"))
        val sb = StringBuilder("Последние замеры (от старых к новым):\n")
        // Only the last 12 readings are listed. With 20 readings, entries 9 through 20 appear,
        // oldest first.
        for (r in readings.takeLast(12)) {
            sb.append("- ${f.format(Date(r.at))}: ${"%.1f".format(r.mmol)} ммоль/л (${r.source})\n")
        }
        // The list is known to be non-empty here because of the early return above.
        val last = readings.last()
        sb.append("Текущее значение: ${"%.1f".format(last.mmol)} ммоль/л — ${zoneWord(last.mmol).lowercase()}.")
        return sb.toString()
    }

    /**
     * Adds the user's text and sets busy synchronously on the caller's thread. The reply arrives
     * later through the main handler.
     */
    fun send(c: Context, text: String, readings: List<Reading>, name: String = "", diagnosis: String = "") {
        val key = embeddedOrSavedKey(c)
        messages.add(ChatMsg(true, text))
        busy = true
        if (key.isBlank()) {
            val reply = LocalBot.reply(text, readings, name, diagnosis)
            // The 900 ms delay holds busy true briefly, as it would be during a network request.
            main.postDelayed({ messages.add(ChatMsg(false, reply)); busy = false }, 900)
            return
        }
        // The snapshot is taken after the question was added, so its last element is the question
        // just sent.
        val history = messages.toList()
        Thread {
            val reply = try {
                val arr = JSONArray()
                // Only the last 12 messages are sent. With 15 in the list, messages 4 through 15
                // go out, and only the final one gets the readings context.
                val hist = history.takeLast(12)
                hist.forEachIndexed { i, m ->
                    // The latest user question carries the readings context
                    val content = if (i == hist.lastIndex && m.fromUser) {
                        context(readings) + "\n\nВопрос: " + m.text
                    } else m.text
                    arr.put(JSONObject().put("role", if (m.fromUser) "user" else "assistant").put("content", content))
                }
                val body = JSONObject()
                    .put("model", "claude-sonnet-5-5")
                    .put("max_tokens", 700)
                    .put("system", "Ты — ИИ-ассистент приложения ElbeMex. Помогаешь человеку понимать уровень глюкозы в крови (ммоль/л) и что делать дальше.\n" +
                        "Ты видишь последние замеры пользователя: значения со сканера камеры телефона (ориентировочные, это исследовательский прототип, а не медицинский прибор) и, если есть, значения глюкометра. Если они расходятся, доверяй глюкометру и скажи об этом.\n" +
                        "Отвечай по-русски, дружелюбно, коротко и конкретно (до 8 строк), опираясь на замеры человека.\n" +
                        "Что можно советовать: что означает значение (норма натощак 3,9–5,5, после еды до 7,8); при повышенном сахаре — вода, лёгкая прогулка 10–15 минут, избегать быстрых сахаров, повторить замер через 1–2 часа; примеры блюд с низким гликемическим индексом; режим сна, питьё; при низком сахаре (ниже 3,9) — 15 г быстрых углеводов (сок, глюкоза, сахар) и повторный замер через 15 минут.\n" +
                        "Лекарства: не назначай препараты и дозы, не советуй менять или отменять назначенное врачом лечение и не называй конкретные дозировки. Можно общими словами объяснить, что лекарства от диабета подбирает только врач, и напомнить принимать то, что назначено, по схеме.\n" +
                        "Срочно вызвать скорую (103 / 112), если: сахар выше 13,9 с жаждой, тошнотой, рвотой, запахом ацетона, сильной слабостью; сахар ниже 3,0 или человек не может выпить сам; спутанность сознания, обморок, боль в груди, сильная одышка.\n" +
                        "Не ставь диагнозов и не пугай. Если данных мало — скажи, какой замер сделать. В конце при необходимости напоминай про врача.")
                    .put("messages", arr)
                // The system property elbemex.api.url points the app at another server (a stand-in).
                val url = System.getProperty("elbemex.api.url", "https://api.anthropic.com/v1/messages")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 15000
                conn.readTimeout = 60000
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/json")
                conn.setRequestProperty("x-api-key", key)
                conn.setRequestProperty("anthropic-version", "2023-06-01")
                // Kotlin's toByteArray encodes as UTF-8, which matches the Cyrillic text in the
                // body.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // The error stream may be null. In that case resp falls back to an empty string
                // rather than throwing.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val resp = stream?.bufferedReader()?.use { it.readText() } ?: ""
                if (code !in 200..299) {
                    // Only 401 and 429 get specific wording. Every other non-2xx code shares one
                    // message that includes the code.
                    when (code) {
                        401 -> "Ключ не принят (401). Проверьте ключ Anthropic API."
                        429 -> "Слишком много запросов (429). Подождите минуту."
                        else -> "Ошибка сервиса ($code). Попробуйте позже."
                    }
                } else {
                    // A 2xx body that is not valid JSON or lacks "content" throws here. The catch
                    // below then reports it as a connection failure.
                    val content = JSONObject(resp).getJSONArray("content")
                    val parts = ArrayList<String>()
                    for (i in 0 until content.length()) {
                        // optString returns an empty string for blocks without "text", so those
                        // blocks are skipped by the blank check.
                        val t = content.getJSONObject(i).optString("text")
                        if (t.isNotBlank()) parts.add(t)
                    }
                    parts.joinToString("\n").ifBlank { "Пустой ответ, попробуйте ещё раз." }
                }
            } catch (e: Exception) {
                "Нет связи с сервером. Проверьте интернет."
            }
            // Appending the reply and clearing busy happen together on the main thread. The UI
            // therefore sees both changes at once.
            main.post { messages.add(ChatMsg(false, reply)); busy = false }
        }.start()
    }
}
