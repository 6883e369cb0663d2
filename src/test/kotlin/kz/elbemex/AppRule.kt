package kz.elbemex

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does, with the app's shared state cleared between tests. */
class AppRule : TestRule {
    val compose = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val reset = object : ExternalResource() {
        override fun before() {
            AiChat.messages.clear(); AiChat.busy = false
            ScanState.running = false; ScanState.result = null; ScanState.message = ""
            ScanState.startTick = 0; ScanState.startConsumed = 0; ScanState.saveTick = 0
            ScanState.saveConsumed = 0
            ScanState.captureMs = 0; ScanState.usedCapture = 0; ScanState.wave = listOf()
        }
    }
    private var scenario: ActivityScenario<MainActivity>? = null
    // The app's clock ticks every second, so Compose never idles while the activity lives.
    private val close = object : ExternalResource() {
        override fun after() { scenario?.close() }
    }
    private val chain = RuleChain.outerRule(reset).around(compose).around(close)
    override fun apply(base: org.junit.runners.model.Statement, d: org.junit.runner.Description) = chain.apply(base, d)

    /** Saves the profile (none: a first run), starts the app and waits out the splash (or [wait] ms). */
    fun launch(profile: Profile? = Profile("Аружан", "34", "Диабет 2 типа"), wait: Long = 2600): ActivityScenario<MainActivity> {
        profile?.let { ProfileStore.save(ctx, it) }
        val s = ActivityScenario.launch(MainActivity::class.java)
        scenario = s
        compose.mainClock.advanceTimeBy(wait)
        return s
    }

    fun tap(text: String) = node(text).performScrollTo().performClick()
    fun tab(label: String) = node(label).performClick()
    fun node(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    /** Waits in real time for the camera thread, running what it posts to the main looper. */
    fun waitFor(timeoutMs: Long, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "still waiting after $timeoutMs ms" }
            Thread.sleep(5)
            idleMain(0)
        }
    }

    /** Runs the main looper's posted work (Handler delays) and lets Compose settle. */
    fun idleMain(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }
}
