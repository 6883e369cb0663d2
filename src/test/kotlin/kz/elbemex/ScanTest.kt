/*
 * Runs camera scans through MainActivity, with the camera shadow from stubs/CameraStandIn.kt
 * feeding pulsing fingertip frames set up by stubs.camera.* system properties. Each test sets
 * those properties, grants the camera permission and launches the app. It then taps or broadcasts
 * to start a scan and polls ScanState (running, progress, result) until the scan settles. Finally
 * it checks the screen text, the readings HistoryStore saved by source, and the files the scan
 * writes under filesDir: the captures log, the per-capture signal CSV and the glucose pairs log.
 * The properties are cleared after each test so one test's camera setup does not reach the next.
 */
package kz.elbemex

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.util.ReflectionHelpers

/** Jobs 3 to 6: scans from the camera stand-in (stubs/CameraStandIn.kt), run through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    @After fun clearSettings() {
        listOf("bpm", "finger", "present", "realtime").forEach { System.clearProperty("stubs.camera.$it") }
    }

    private fun grant() = shadowOf(app.ctx as Application).grantPermissions(Manifest.permission.CAMERA)
    private fun waitForResult() = app.waitFor(60_000) { ScanState.result != null && !ScanState.running }
    private fun waitForEnd() = app.waitFor(120_000) { !ScanState.running }
    private fun readings(source: String) = HistoryStore(app.ctx).all().filter { it.source == source }
    /** Sent as an app signed with the app's key, which holds its remote permission. */
    private fun broadcast(action: String, glucose: String? = null) {
        // The remote permission is granted on every call, so only the camera permission decides
        // whether a remote start runs.
        shadowOf(app.ctx as Application).grantPermissions("kz.elbemex.permission.REMOTE")
        app.ctx.sendBroadcast(Intent(action).putExtra("glucose", glucose)
            .putExtra("participant", "P7").putExtra("meal", "после еды"))
        ui.waitForIdle()
    }

    @Test fun scanShowsTheValueAndPulseAndSavesTheReadingAndFiles() {
        System.setProperty("stubs.camera.bpm", "60")
        grant()
        app.launch()
        app.tap("СКАНИРОВАТЬ")
        waitForResult()
        ui.mainClock.advanceTimeBy(2000)
        val result = ScanState.result!!
        // The camera shadow beats at 60 bpm here, and the estimate must land within 3 of that.
        assertTrue("hr ${result.heartRate}", abs(result.heartRate - 60) < 3)
        ui.onNodeWithText("%.1f".format(result.mmol)).assertExists()
        ui.onNodeWithText(zoneWord(result.mmol)).assertExists()
        ui.onNodeWithText("только что · пульс ${result.heartRate.toInt()}").assertExists()
        assertEquals(result.mmol, readings(HistoryStore.SCAN).single().mmol, 0.0)
        val captures = File(app.ctx.filesDir, "captures_v3.csv").readLines()
        // A header line plus one row for this single capture, and that row starts with index 1 and
        // the capture's time.
        assertEquals(2, captures.size)
        assertTrue(captures[1].startsWith("1,${ScanState.captureMs},"))
        val signal = File(app.ctx.filesDir, "camera_ppg/cam-${ScanState.captureMs}.csv").readLines()
        assertEquals("i,y,v", signal[0])
        // Header i,y,v and more than 900 samples, which is over 30 s of frames at 30 per second.
        assertTrue(signal.size > 900)
    }

    @Test fun noFingerGivesThreeTriesThenTheReason() {
        System.setProperty("stubs.camera.finger", "false")
        grant()
        app.launch()
        app.tap("СКАНИРОВАТЬ")
        // Each retry restarts progress, so every drop below the last value seen counts one more
        // try; the first try is counted up front.
        var tries = 1
        var last = 0f
        app.waitFor(120_000) {
            if (ScanState.progress < last) tries++
            last = ScanState.progress
            !ScanState.running
        }
        assertEquals(3, tries)
        ui.onNodeWithText("Палец не был плотно на камере и вспышке. Повторите.").assertExists()
        assertTrue(readings(HistoryStore.SCAN).isEmpty())
    }

    @Test fun refusedPermissionIsToldOnScreen() {
        val activity = app.launch().let { s -> var a: MainActivity? = null; s.onActivity { a = it }; a!! }
        app.tap("СКАНИРОВАТЬ")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The test answers the recorded request itself, with a denial.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        ui.onNodeWithText("Нужен доступ к камере").assertExists()
        assertTrue(!ScanState.running)
    }

    @Test fun aPhoneWithoutACameraIsToldOnScreen() {
        System.setProperty("stubs.camera.present", "false")
        grant()
        app.launch()
        app.tap("СКАНИРОВАТЬ")
        waitForEnd()
        ui.onNodeWithText("Камера не найдена").assertExists()
    }

    @Test fun stopEndsTheScanAndFreesTheTabs() {
        // Realtime frames keep the scan running long enough for STOP to be tapped mid-scan.
        System.setProperty("stubs.camera.realtime", "true")
        grant()
        app.launch()
        app.tap("СКАНИРОВАТЬ")
        app.waitFor(10_000) { ScanState.progress > 0f }
        ui.onNodeWithText("СКАНИРОВАНИЕ").assertExists()
        ui.onNodeWithText("Не двигайтесь").assertExists()
        app.tap("СТОП")
        val frozen = ScanState.progress
        // After STOP, 300 ms of real time and an idle main looper must leave progress unchanged.
        Thread.sleep(300)
        app.idleMain(0)
        assertEquals(frozen, ScanState.progress, 0f)
        ui.onNodeWithText("Остановлено").assertExists()
        app.node("ИСТОРИЯ").assertIsEnabled()
        app.tab("ИСТОРИЯ")
        ui.onNodeWithText("Пока нет замеров. Сделайте первый скан.").assertExists()
    }

    @Test fun aCameraThatOpensAfterStopIsClosed() {
        val quiet = object : CameraPpgCapture.Listener {
            override fun onProgress(progress: Float, fingerOk: Boolean, wave: List<Double>) {}
            override fun onDone(result: GlucoseAiModel.Result?, reason: String?) {}
        }
        // Stopping right after starting lets the camera finish opening after stop. Twenty rounds
        // make that race likely, and after 300 ms every camera Robolectric created must be closed,
        // as read by reflection from each camera's shadow.
        repeat(20) { CameraPpgCapture(app.ctx).apply { start(quiet); stop() } }
        Thread.sleep(300)
        val cameras = ReflectionHelpers.getStaticField<Set<Any>>(ShadowCameraManager::class.java, "createdCameras")
        assertTrue(cameras.isNotEmpty())
        assertTrue(cameras.all { ReflectionHelpers.getField<Boolean>(Shadow.extract(it), "closed") })
    }

    @Test fun leavingTheScreenMidScanStopsTheCapture() {
        System.setProperty("stubs.camera.realtime", "true")
        grant()
        val scenario = app.launch()
        app.tap("СКАНИРОВАТЬ")
        app.waitFor(10_000) { ScanState.progress > 0f }
        // Recreating the activity mid-scan must end the capture with no result and bring back a
        // usable start screen.
        scenario.recreate()
        ui.mainClock.advanceTimeBy(2600)
        assertTrue(!ScanState.running)
        assertNull(ScanState.result)
        app.node("СКАНИРОВАТЬ").assertExists()
        app.node("ПРОФИЛЬ").assertIsEnabled()
    }

    @Test fun remoteStartNeedsThePermissionAndStartsOneScan() {
        app.launch()
        // Only REMOTE is held here and the camera permission is not, so this start must not run.
        broadcast(ACTION_START)
        assertTrue(!ScanState.running)
        grant()
        broadcast(ACTION_START)
        // A second start while a scan is running must not begin another, so exactly one SCAN
        // reading results.
        broadcast(ACTION_START)
        assertTrue(ScanState.running)
        waitForResult()
        ui.waitForIdle()
        assertTrue(!ScanState.running)
        assertEquals(1, readings(HistoryStore.SCAN).size)
    }

    @Test fun remoteSavePairsTheMeterValueWithTheLastScanOnce() {
        grant()
        app.launch()
        broadcast(ACTION_SAVE, "4,8")                                 // no scan yet: no pair
        app.tap("СКАНИРОВАТЬ")
        waitForResult()
        // 4.8 came before any scan, so it is saved unpaired. "5,4", written with a decimal comma,
        // pairs with the scan. 6.1 is saved unpaired because the scan is already used, and "много"
        // is not saved at all.
        broadcast(ACTION_SAVE, "5,4")
        broadcast(ACTION_SAVE, "6.1")
        broadcast(ACTION_SAVE, "много")
        app.tab("ИСТОРИЯ")
        app.tab("ЗАМЕР")
        ui.waitForIdle()
        assertEquals(listOf(4.8, 5.4, 6.1), readings(HistoryStore.METER).map { it.mmol })
        val pairs = File(app.ctx.filesDir, "glucose_pairs_v2.csv").readLines()
        assertEquals(2, pairs.size)
        val row = pairs[1].split(",")
        // Fields 1 to 6 hold the participant and meal from the broadcast, the meter value to five
        // decimals, and the capture's time.
        assertEquals(listOf("P7", "камера", "после еды", "", "5.40000", "${ScanState.captureMs}"), row.subList(1, 7))
        assertEquals(1, PairLog.count(app.ctx))
    }
}
