package lv.welnemex.famipilot.child

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import lv.welnemex.famipilot.stub.FamiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class EnrollmentTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: FamiServer

    @Before fun start() { server = startStandIn(folder.root, "GOOD-1") }
    @After fun stop() = server.stop()

    private fun enrolled(activity: Activity) {
        waitFor { texts(activity).contains("✓ Устройство подключено") }
        assertTrue(Prefs(app).deviceId.startsWith("dev-"))
        assertTrue(Prefs(app).deviceToken.isNotBlank())
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(SyncJobService::class.java.name, jobs.single().service.className)
    }

    @Test
    fun enrollByCode() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val code = views(activity.window.decorView).filterIsInstance<EditText>().single()
        click(activity, "Подключить вручную")
        assertTrue(texts(activity).contains("Введите код подключения"))

        code.setText("WRONG")
        click(activity, "Подключить вручную")
        waitFor { texts(activity).contains("Код подключения недействителен или уже использован") }
        assertEquals("", Prefs(app).deviceId)

        code.setText("  GOOD-1 ")
        click(activity, "Подключить вручную")
        enrolled(activity)
    }

    @Test
    fun enrollByQr() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, "📷 Сканировать QR-код")
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        fun scanned(contents: String?) = shadowOf(activity).receiveResult(scan,
            if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, contents))

        scanned(null)
        assertTrue(texts(activity).contains("Сканирование отменено"))
        scanned("https://example.org/?token=GOOD-1")
        assertTrue(texts(activity).contains("Это не QR-код FamiPilot"))
        scanned("famipilot://enroll?token=GOOD-1&server=https://other.example/")
        assertTrue(texts(activity).contains("QR-код предназначен для другого сервера:\nhttps://other.example"))
        scanned("famipilot://enroll?token=GOOD-1&server=https://fami.example/")
        enrolled(activity)
    }

    @Test
    fun qrCodeRules() {
        assertEquals(EnrollmentQrData(null, "T1"), EnrollmentQr.parse("  famipilot://enroll?token=%20T1%20 "))
        assertNull(EnrollmentQr.parse("famipilot://enroll?token="))
        assertNull(EnrollmentQr.parse("FAMIPILOT://enroll?token=T1"))
        assertEquals(EnrollmentQrData(null, "T1"), EnrollmentQr.parse("famipilot://enroll?token=T1&server=http://fami.example"))
    }
}
