package lv.welnemex.famipilot.child

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.provider.Settings
import android.widget.ImageView
import lv.welnemex.famipilot.stub.FamiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: FamiServer

    @Before fun start() { server = startStandIn(folder.root) }
    @After fun stop() = server.stop()

    @Test
    fun launcherShowsLogoAndEnrollmentFormThenStatusOnceEnrolled() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val logo = views(first.window.decorView).filterIsInstance<ImageView>().single()
        assertEquals(R.drawable.famipilot_logo, shadowOf(logo.drawable).createdFromResId)
        assertTrue(texts(first).containsAll(listOf("🟠 Стандартная защита", "Подключение устройства")))

        Prefs(app).deviceId = "dev-1"
        val enrolled = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(texts(enrolled).contains("✓ Устройство подключено"))
        assertEquals(ProtectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun usageAccessLineAndSettingsButtons() {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        fun usageAccess(mode: Int) =
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
        usageAccess(AppOpsManager.MODE_IGNORED)
        val before = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(before).contains("⚠ Учёт времени отключён — предоставьте доступ к использованию"))
        click(before, "Настройки доступа к использованию")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(before).nextStartedActivity.action)
        click(before, "Настройки специальных возможностей")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(before).nextStartedActivity.action)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        val after = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(after).contains("✓ Учёт времени работает"))
    }
}
