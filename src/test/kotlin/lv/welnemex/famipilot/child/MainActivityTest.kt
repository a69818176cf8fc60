package lv.welnemex.famipilot.child

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherShowsLogoAndEnrollmentFormThenStatusOnceEnrolled() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val logo = views(first.window.decorView).filterIsInstance<ImageView>().single()
        assertEquals(R.drawable.famipilot_logo, shadowOf(logo.drawable).createdFromResId)
        assertTrue(texts(first).contains("Подключение устройства"))
        assertTrue(texts(first).contains("🟠 Стандартная защита"))

        Prefs(ctx).deviceId = "dev-1"
        val enrolled = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(texts(enrolled).contains("✓ Устройство подключено"))
        val started = shadowOf(ctx).nextStartedService
        assertEquals(ProtectionService::class.java.name, started.component!!.className)
    }
}

fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(activity: android.app.Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
