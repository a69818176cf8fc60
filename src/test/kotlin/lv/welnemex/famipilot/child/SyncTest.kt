package lv.welnemex.famipilot.child

import java.io.File
import lv.welnemex.famipilot.stub.FamiServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun syncCarriesLockCommandAndPolicyToLockScreen() {
        val server: FamiServer = startStandIn(folder.root, "CODE-1")
        enrollWith("CODE-1")
        FullLockController.reconcile(app, JSONObject())
        File(folder.root, "policy.json").writeText("""{"apps":{"com.game":{"daily_limit_seconds":1800}}}""")
        server.queue("LOCK")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicks the sync button, then polls until any TextView begins with the expected status;
        // waitFor fails with "timed out" after ten seconds.
        fun sync(result: String) {
            click(activity, "Синхронизировать сейчас")
            waitFor { texts(activity).any { it.startsWith(result) } }
        }

        sync("✓ Синхронизация выполнена")
        assertTrue(Prefs(app).famiLock)
        assertEquals(1800, JSONObject(Prefs(app).policyJson).getJSONObject("apps").getJSONObject("com.game").getInt("daily_limit_seconds"))
        // Robolectric records activities started on the application; this takes the first one, the
        // lock screen opened by the LOCK command.
        val lockIntent = shadowOf(app).nextStartedActivity
        assertEquals(FullLockController.REASON_MANUAL, lockIntent.getStringExtra("famipilot_lock_reason"))
        val lock = Robolectric.buildActivity(LockActivity::class.java, lockIntent).setup().get()

        server.queue("UNLOCK")
        sync("✓ Синхронизация выполнена")
        assertFalse(Prefs(app).famiLock)
        waitFor { lock.isFinishing }

        server.stop()
        sync("Connection refused")
    }
}
