/*
 * Hosts the Compose scan screen and turns remote broadcasts into ScanState changes. onCreate
 * registers a receiver that only senders holding the REMOTE permission can reach, and it handles
 * two actions. The start action bumps startTick. The save action parses the glucose extra and
 * stores it together with the participant and meal, then bumps saveTick. The screen is kept on
 * while this activity is visible.
 */
package kz.elbemex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    // Receives scan start triggers and the participant's post-scan save, from senders that hold
    // kz.elbemex.permission.REMOTE (a signature permission: apps signed with this app's key).
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_START -> ScanState.startTick++
                ACTION_SAVE -> {
                    // A comma decimal such as "5,6" becomes 5.6. A missing or unparsable value
                    // returns early and leaves ScanState untouched.
                    val v = intent.getStringExtra("glucose")?.replace(',', '.')?.toDoubleOrNull()
                        ?: return
                    ScanState.pendingGlucose = v
                    ScanState.pendingParticipant = intent.getStringExtra("participant") ?: "P1"
                    ScanState.pendingMeal = intent.getStringExtra("meal") ?: "натощак"
                    // saveTick changes only after all three pending fields are set.
                    ScanState.saveTick++
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ContextCompat.registerReceiver(
            this, receiver,
            IntentFilter().apply {
                addAction(ACTION_START)
                addAction(ACTION_SAVE)
            },
            "kz.elbemex.permission.REMOTE", null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        setContent { ScanApp() }
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }
}
