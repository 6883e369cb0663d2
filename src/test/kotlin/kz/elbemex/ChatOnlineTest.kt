/*
 * Drives the chat tab end to end against MessagesApiStandIn, a loopback HTTP server that accepts
 * only the key "right-key". Each test seeds one scan reading, saves a key, asks a question and
 * waits until AiChat is no longer busy. The server's reply repeats how many messages it got and
 * the last one's text, so the assertions can see what the app sent.
 */
package kz.elbemex

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MessagesApiStandIn

/** Job 9: the chat with a saved key, against the messages-API stand-in (stubs/MessagesApiStandIn.kt). */
@RunWith(RobolectricTestRunner::class)
class ChatOnlineTest {
    @get:Rule val app = AppRule()
    private val ui get() = app.compose
    private val api = MessagesApiStandIn("right-key").start()

    @After fun stop() {
        api.stop()
        System.clearProperty("elbemex.api.url")
    }

    private fun ask(key: String, question: String): String {
        System.setProperty("elbemex.api.url", api.url)
        // 11.0 is at or above 10.0, so it is graded high, which is what the expected reply text
        // checks.
        HistoryStore(app.ctx).add(11.0, HistoryStore.SCAN, 80.0)
        app.launch()
        app.tab("ИИ-СКАН")
        ui.onNode(hasText("Ключ API")).performTextInput(key)
        app.tap("СОХРАНИТЬ КЛЮЧ")
        ui.onNode(hasText("Вопрос")).performTextInput(question)
        app.tap("ОТПРАВИТЬ")
        app.waitFor(20_000) { !AiChat.busy }
        return AiChat.messages.last().text
    }

    @Test fun aSavedKeyGetsTheServersReplyWithTheReadingsContext() {
        val reply = ask("right-key", "Можно ли кофе?")
        // A count of 1 means the readings context and the question went in a single message.
        assertTrue(reply, reply.startsWith("Сообщений: 1. Последнее:\nПоследние замеры (от старых к новым):"))
        assertTrue(reply, reply.endsWith("Текущее значение: 11.0 ммоль/л — высокий.\n\nВопрос: Можно ли кофе?"))
        ui.onNodeWithText(reply).assertExists()
    }

    @Test fun aWrongKeyIsRefused() {
        ask("wrong-key", "Можно ли кофе?")
        ui.onNodeWithText("Ключ не принят (401). Проверьте ключ Anthropic API.").assertExists()
    }

    @Test fun noServerMeansNoConnection() {
        api.stop()
        ask("right-key", "Можно ли кофе?")
        ui.onNodeWithText("Нет связи с сервером. Проверьте интернет.").assertExists()
    }
}
