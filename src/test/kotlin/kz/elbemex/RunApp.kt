package kz.elbemex

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the launcher does (MainActivity), with Robolectric in place of Android, and
 * prints what its screen shows once the splash has gone: `mvn test -Dtest=RunApp`.
 * Not one of the tests: its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule val app = AppRule()

    @Test fun run() {
        app.launch(profile = null)
        println(app.compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
