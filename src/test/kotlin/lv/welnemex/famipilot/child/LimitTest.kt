package lv.welnemex.famipilot.child

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class LimitTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
    private val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun nextLimitScreen(): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AppLimitActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun protectionShowsLimitScreenAndReportsOncePerDay() {
        val server = startStandIn(folder.root, "CODE-1")
        enrollWith("CODE-1")
        FullLockController.reconcile(app, JSONObject())
        Prefs(app).policyJson = """{"apps":{"com.game":{"daily_limit_seconds":1}}}"""
        usage.addEvent("com.game", midnight, UsageEvents.Event.ACTIVITY_RESUMED)

        Robolectric.buildService(ProtectionService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Robolectric.buildActivity(AppLimitActivity::class.java, nextLimitScreen()).setup().get()
        assertTrue(texts(screen).contains("⏳ com.game: дневной лимит закончился"))
        click(screen, "На главный экран")
        assertTrue(shadowOf(screen).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        waitFor { server.events.size == 1 }
        assertEquals("APP_LIMIT_REACHED com.game: дневной лимит закончился", server.events[0])

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        nextLimitScreen()
        Robolectric.buildService(ProtectionAccessibilityService::class.java).create().get()
            .onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        nextLimitScreen()
        Thread.sleep(300)
        assertEquals(1, server.events.size)
        server.stop()
    }

    @Test
    fun usageClockCountsForegroundTimeSinceMidnight() {
        val step = (System.currentTimeMillis() - midnight) / 8
        usage.addEvent("com.night", midnight + 2 * step, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("com.book", midnight + 3 * step, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.book", midnight + 4 * step, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("com.game", midnight + 6 * step, UsageEvents.Event.ACTIVITY_RESUMED)

        val day = UsageClock.today(app)
        assertEquals("com.game", day.currentPackage)
        val seconds = day.snapshots.associate { it.packageName to it.foregroundSeconds }
        assertEquals((2 * step / 1000).toInt(), seconds["com.night"])
        assertEquals((step / 1000).toInt(), UsageClock.secondsToday(app, "com.book"))
        assertTrue(seconds.getValue("com.game") >= (2 * step / 1000).toInt())
    }

    @Test
    fun limitRules() {
        fun state(usedSeconds: Int, adjustmentDate: String): LimitController.State? {
            Prefs(app).policyJson = JSONObject().put("apps", JSONObject().put("com.game", JSONObject()
                .put("daily_limit_seconds", 1800).put("adjustment_date", adjustmentDate)
                .put("today_usage_offset_seconds", 1200).put("today_bonus_seconds", 600))).toString()
            return LimitController.state(app, "com.game", mapOf("com.game" to UsageClock.Snapshot("com.game", usedSeconds)))
        }
        val today = LocalDate.now().toString()
        val reached = state(3600, today)!!
        assertEquals(2400, reached.usedSeconds)
        assertEquals(2400, reached.effectiveLimitSeconds)
        assertTrue(reached.reached)
        assertFalse(state(3500, today)!!.reached)
        val old = state(1900, "2000-01-01")!!
        assertEquals(1900, old.usedSeconds)
        assertTrue(old.reached)
        assertNull(LimitController.state(app, app.packageName))
    }
}
