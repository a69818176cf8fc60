package lv.welnemex.famipilot.child

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import lv.welnemex.famipilot.stub.FamiServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Depth-first, parent before children: a layout holding a Button and a TextView yields [layout,
 * button, textview].
 */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(activity: Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun click(activity: Activity, label: String) {
    // Needs an exact text match; first throws NoSuchElementException if no button carries the
    // label.
    views(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()
}

/** Runs the main looper until the background work that the app started makes [condition] true. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        // Idling runs the tasks posted to the main looper, so results handed back from background
        // threads reach the views before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts the server stand-in on loopback and points the app's server and update manifest at it. */
fun startStandIn(folder: File, vararg codes: String): FamiServer {
    val server = FamiServer(folder.toPath(), codes.toList())
    val base = "http://127.0.0.1:${server.start(0)}"
    val app = RuntimeEnvironment.getApplication()
    Prefs(app).serverUrl = base
    app.getSharedPreferences("famipilot_update", 0).edit()
        .putString("manifest_url", "$base/updates/child-version.json").apply()
    return server
}

fun enrollWith(code: String) {
    val prefs = Prefs(RuntimeEnvironment.getApplication())
    val result = ApiClient(prefs).enroll(code, JSONObject())
    prefs.deviceId = result.getString("device_id")
    prefs.deviceToken = result.getString("device_token")
}
