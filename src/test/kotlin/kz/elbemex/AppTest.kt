/*
 * These tests drive MainActivity through AppRule the way a user does, by tapping tabs and buttons
 * found by their text and then checking nodes on screen or stored data. Readings are written
 * straight to HistoryStore before launch, so the app loads them when it starts. Timing depends on
 * the virtual Compose clock to get past the splash, and on the main looper to run posted replies.
 */
package kz.elbemex

import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2, 7, 8, 10, 11 and 12, run through MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Before each test the rule clears the shared AiChat and ScanState, and after it the rule
     * closes the activity.
     */
    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    @Test fun startShowsHeaderAndTabsAfterTheSplash() {
        app.launch().onActivity {
            // The activity must keep the screen on.
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        ui.onNodeWithText("Scan").assertExists()
        ui.onNodeWithText("AI").assertExists()
        // node() also requires a click action, so each label has to be a clickable tab.
        for (t in listOf("ЗАМЕР", "ИСТОРИЯ", "ИИ-СКАН", "ПРОФИЛЬ")) app.node(t).assertExists()
        app.node("СКАНИРОВАТЬ").assertExists()
    }

    @Test fun onboardingNeedsANameThenSavesTheProfile() {
        // No profile is saved, so the name is blank and onboarding follows the splash. 1500 ms is
        // still within the 1900 ms splash delay.
        app.launch(profile = null, wait = 1500)
        app.node("НАЧАТЬ").assertDoesNotExist()                         // the splash is still up
        // The total reaches 2500 ms, which is past the 1900 ms delay and most of the 600 ms fade.
        ui.mainClock.advanceTimeBy(1000)
        // Pressing start with no name entered has to leave onboarding open.
        app.tap("НАЧАТЬ")
        app.node("НАЧАТЬ").assertExists()
        // The letter is dropped from the input, so "4a27" is stored as "427".
        ui.onNode(hasText("Возраст")).performTextInput("4a27")
        ui.onNode(hasText("Имя")).performTextInput("Дана")
        app.tap("Предиабет")
        app.tap("НАЧАТЬ")
        assertEquals(Profile("Дана", "427", "Предиабет"), ProfileStore.load(app.ctx))
        app.node("НАЧАТЬ").assertDoesNotExist()
        app.tab("ПРОФИЛЬ")
        // The profile line reads as age, then "лет ·", then the diagnosis.
        ui.onNodeWithText("427 лет · Предиабет").assertExists()
    }

    @Test fun historyIsEmptyAtFirst() {
        app.launch()
        app.tab("ИСТОРИЯ")
        ui.onNodeWithText("Пока нет замеров. Сделайте первый скан.").assertExists()
    }

    @Test fun historyListsReadingsNewestFirst() {
        // Added in this order, the 9.1 reading is the newer one.
        HistoryStore(app.ctx).run { add(4.2, HistoryStore.SCAN, 70.0); add(9.1, HistoryStore.METER) }
        app.launch()
        app.tab("ИСТОРИЯ")
        val newer = ui.onNodeWithText("9.1").fetchSemanticsNode().positionInRoot.y
        val older = ui.onNodeWithText("4.2").fetchSemanticsNode().positionInRoot.y
        // Newest first means the newer card sits higher, with a smaller y.
        assertTrue(newer < older)
        ui.onNodeWithText("ГЛЮКОМЕТР").assertExists()
        ui.onNodeWithText("СКАН").assertExists()
    }

    @Test fun offlineChatAnswersWithLocalBotAfterADelay() {
        HistoryStore(app.ctx).add(11.0, HistoryStore.SCAN, 80.0)
        app.launch()
        app.tab("ИИ-СКАН")
        val q = "Что делать при высоком сахаре?"
        ui.onNode(hasText("Вопрос")).performTextInput(q)
        app.tap("ОТПРАВИТЬ")
        ui.onNodeWithText(q).assertExists()
        ui.onNodeWithText("ИИ печатает…").assertExists()
        app.node("ОТПРАВИТЬ").assertIsNotEnabled()
        // This advances posted main-looper work by 900 ms, which is where the offline reply has to
        // appear.
        app.idleMain(900)
        // The expected text comes from LocalBot with the same inputs, so the screen must show
        // exactly the bot's reply.
        val answer = LocalBot.reply(q, HistoryStore(app.ctx).all(), "Аружан", "Диабет 2 типа")
        assertTrue(answer.startsWith("Аружан, ваш последний замер"))
        ui.onNodeWithText(answer).assertExists()
        ui.onNodeWithText("ИИ печатает…").assertDoesNotExist()
    }

    @Test fun profileShowsStatsAndSavesAnEdit() {
        HistoryStore(app.ctx).run { add(5.0, HistoryStore.SCAN, 70.0); add(8.2, HistoryStore.METER); add(9.0, HistoryStore.METER) }
        app.launch()
        app.tab("ПРОФИЛЬ")
        // The avatar shows the first letter of the name.
        ui.onNodeWithText("А").assertExists()
        ui.onNodeWithText("34 лет · Диабет 2 типа").assertExists()
        // ЗАМЕРОВ, СРЕДНИЙ, ДНЕЙ С ВЫСОКИМ (one day, two high readings); calendar days are clickable
        for (v in listOf("3", "7.4", "1")) ui.onNode(hasText(v) and !hasClickAction()).assertExists()
        app.tap("ИЗМЕНИТЬ")
        // The field is matched both by its current value and by its label.
        ui.onNode(hasText("Аружан") and hasText("Имя")).performTextReplacement("Ербол")
        app.tap("СОХРАНИТЬ")
        assertEquals("Ербол", ProfileStore.load(app.ctx).name)
        app.node("СОХРАНИТЬ").assertDoesNotExist()
        // After saving, the avatar shows the new name's first letter.
        ui.onNodeWithText("Е").assertExists()
    }

    @Test fun calendarMovesByMonthAndListsATappedDay() {
        HistoryStore(app.ctx).add(6.3, HistoryStore.SCAN, 70.0)
        val at = HistoryStore(app.ctx).all().single().at
        app.launch()
        app.tab("ПРОФИЛЬ")
        // "LLLL" gives the standalone Russian month name, and it is capitalised to match the
        // title.
        val fmt = SimpleDateFormat("LLLL yyyy", Locale("ru"))
        fun title(monthsBack: Int) = fmt.format(Calendar.getInstance().apply {
            timeInMillis = at; set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -monthsBack) }.time)
            .replaceFirstChar { it.uppercase() }
        app.tap("›")
        // Going forward from the current month stays on the current month.
        ui.onNodeWithText(title(0)).assertExists()
        app.tap("‹")
        ui.onNodeWithText(title(1)).assertExists()
        app.tap("›")
        ui.onNodeWithText(title(0)).assertExists()
        val day = Calendar.getInstance().apply { timeInMillis = at }.get(Calendar.DAY_OF_MONTH)
        // Requiring a click action and enabled state picks the calendar cell over other text with
        // the same number.
        ui.onNode(hasText("$day") and hasClickAction() and isEnabled()).performScrollTo().performClick()
        ui.onNodeWithText("6.3 ммоль/л").assertExists()
        // A day entry reads as its source, "·", then the time.
        ui.onNodeWithText("скан · " + SimpleDateFormat("HH:mm", Locale("ru")).format(at)).assertExists()
    }

    @Test fun tabsSwitchAndLockWhileScanning() {
        app.launch()
        app.tab("ИСТОРИЯ")
        ui.onNodeWithText("Пока нет замеров. Сделайте первый скан.").assertExists()
        app.tab("ЗАМЕР")
        app.node("СКАНИРОВАТЬ").assertExists()
        // running is set directly with no camera, which is enough to disable NavBar.
        ScanState.running = true
        ui.waitForIdle()
        app.node("ПРОФИЛЬ").assertIsNotEnabled()
        app.tab("ПРОФИЛЬ")
        // The tap on the disabled tab is ignored, so the measure screen with its stop button
        // remains.
        app.node("СТОП").assertExists()
    }
}
