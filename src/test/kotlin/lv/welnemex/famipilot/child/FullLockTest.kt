package lv.welnemex.famipilot.child

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullLockTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun lockScreenOpensWithReasonAndClosesWhenNoReasonHolds() {
        FullLockController.reconcile(app, JSONObject())
        Prefs(app).policyJson = """{"temporary_access":{"enabled":true,"expires_at":"2020-01-01T00:00:00Z"}}"""
        assertTrue(FullLockController.enforceCached(app))
        val lockIntent = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, lockIntent.component!!.className)
        val lock = Robolectric.buildActivity(LockActivity::class.java, lockIntent).setup().get()
        assertTrue(texts(lock).contains("Временный доступ закончился."))
        FullLockController.enforceCached(app)
        assertNull(shadowOf(app).nextStartedActivity)
        @Suppress("DEPRECATION")
        lock.onBackPressed()
        assertFalse(lock.isFinishing)

        Prefs(app).policyJson = "{}"
        assertFalse(FullLockController.enforceCached(app))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lock.isFinishing)
    }

    @Test
    fun deviceOwnerLocksInKioskMode() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(dpm).setDeviceOwner(admin)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(main).contains("🟢 Полная защита"))

        FullLockController.reconcile(app, JSONObject())
        Prefs(app).famiLock = true
        FullLockController.enforceCached(app)
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        val lock = Robolectric.buildActivity(LockActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(texts(lock).contains("Родитель заблокировал устройство."))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)

        Prefs(app).famiLock = false
        FullLockController.enforceCached(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lock.isFinishing)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
    }

    @Test
    fun scheduleAndTemporaryAccessRules() {
        val now = LocalDateTime.now()
        val today = now.dayOfWeek.value - 1
        val yesterday = (today + 6) % 7
        val minute = now.hour * 60 + now.minute
        fun schedule(start: Int, end: Int, day: Int) = JSONObject().put("device_lock_schedule",
            JSONObject().put("enabled", true).put("start_minute", start).put("end_minute", end).put("days", JSONArray().put(day)))
        fun access(expiresAt: String) = JSONObject().put("temporary_access",
            JSONObject().put("enabled", true).put("expires_at", expiresAt))
        fun decision(policy: JSONObject) = FullLockController.decision(app, policy)

        // Equal start and end lock all of a listed day; Monday is day 0.
        assertEquals(FullLockController.Decision(true, FullLockController.REASON_SCHEDULE), decision(schedule(600, 600, today)))
        assertFalse(decision(schedule(600, 600, yesterday)).locked)
        assertFalse(decision(schedule(600, 600, 7)).locked)
        // A window crossing midnight: its part after midnight belongs to the day it started on.
        if (minute <= 1319) {
            assertTrue(decision(schedule(minute + 120, minute + 60, yesterday)).locked)
            assertFalse(decision(schedule(minute + 120, minute + 60, today)).locked)
        }
        if (minute >= 120) {
            assertTrue(decision(schedule(minute - 60, minute - 120, today)).locked)
            assertFalse(decision(schedule(minute - 60, minute - 120, yesterday)).locked)
        }

        assertEquals(FullLockController.REASON_TEMPORARY_ACCESS_EXPIRED, decision(access("2020-01-01T03:00:00+03:00")).reason)
        assertFalse(decision(access("2999-01-01T00:00:00Z")).locked)
        assertFalse(decision(access("soon")).locked)

        Prefs(app).famiLock = true
        assertEquals(FullLockController.REASON_MANUAL, decision(schedule(600, 600, today)).reason)
    }
}
