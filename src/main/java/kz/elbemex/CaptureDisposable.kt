package kz.elbemex

import androidx.compose.runtime.DisposableEffectResult

/**
 * Teardown for the measurement effect: when it leaves composition the capture
 * is stopped and the running flag is cleared.
 */
class CaptureDisposable(private val capture: CameraPpgCapture) : DisposableEffectResult {
    override fun dispose() {
        capture.stop()
        ScanState.running = false
    }
}
