package lv.welnemex.famipilot.child

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.view.View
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Never served; it is only compared with the URI of the request the app hands to
     * DownloadManager.
     */
    private val apkUrl = "http://127.0.0.1/updates/FamiPilot-Child.apk"

    private fun manifest(versionCode: Int) {
        // "ab" repeated 32 times gives 64 hex digits, the length of a SHA-256 digest, which the
        // test's fake APK does not hash to.
        File(folder.root, "updates").apply { mkdirs() }.resolve("child-version.json").writeText(JSONObject()
            .put("version_code", versionCode).put("version_name", "0.1.6").put("apk_url", apkUrl)
            .put("sha256", "ab".repeat(32)).put("mandatory", true).put("notes", "Исправления").toString())
    }

    private fun latestDialog(): AlertDialog {
        // The check runs in the background, so the dialog appears only after the looper has been
        // run a few times.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun forcedCheckOffersNewerVersion() {
        val server: FamiServer = startStandIn(folder.root)
        manifest(9)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, "Проверить обновления")
        waitFor { ShadowToast.getTextOfLatestToast() == "Установлена актуальная версия 0.1.5-beta1" }

        manifest(10)
        click(activity, "Проверить обновления")
        val dialog = latestDialog()
        assertEquals("Доступна версия 0.1.6\n\nИсправления\n\nЭто обязательное обновление.", shadowOf(dialog).message.toString())
        // With mandatory set, the dialog must hide its dismiss button and refuse to be cancelled.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)

        server.stop()
        click(activity, "Проверить обновления")
        // The prefix is followed by the error text, which varies, so only the start is compared.
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Не удалось проверить обновления: ") }
    }

    @Test
    fun sha256MismatchDeletesTheDownload() {
        val server = startStandIn(folder.root)
        manifest(10)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // There is no click here: opening MainActivity alone must bring up the update dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Index 0 is the first request enqueued since the test began.
        val request = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals(apkUrl, request.uri.toString())
        // The expected file name is built from the manifest's version_name, 0.1.6.
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FamiPilot-Child-0.1.6.apk")
        apk.writeText("not the update")
        // Only the status changes here, so the app must check the finished file and delete it
        // after the hash fails.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка SHA-256. Обновление удалено." }
        assertFalse(apk.exists())
        server.stop()
    }
}
