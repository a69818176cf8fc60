/*
 * Finds out whether a newer build exists by reading a JSON manifest, offers it in a dialog,
 * downloads the APK with DownloadManager, checks its SHA-256 and opens the system installer.
 * checkAsync limits checks with a timestamp in shared preferences, fetches on a worker thread and
 * returns to the UI thread for the dialog and toasts. A second worker thread polls DownloadManager
 * until the download ends, then compares hashes before calling prepareInstall. If the app may not
 * request installs, the APK URI is stored in the same preferences and resumePendingInstall must be
 * called after the user returns from settings for the install to continue.
 */
package lv.welnemex.famipilot.child

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object UpdateChecker {
    /**
     * Name of the private preferences file that holds the check timestamp, the manifest override
     * and the pending install URI. checkAsync, prepareInstall and resumePendingInstall all open
     * this same file.
     */
    private const val PREFS = "famipilot_update"
    private const val MANIFEST_URL = "https://updates.example/downloads/child-version.json"
    // Setting in PREFS that points the check at another manifest, e.g. the stand-in's.
    private const val KEY_MANIFEST_URL = "manifest_url"
    /**
     * Epoch milliseconds of the last attempted check, including attempts that failed.
     */
    private const val KEY_LAST_CHECK = "last_check"
    /**
     * Content URI of a verified APK, kept while install permission is missing and removed by
     * resumePendingInstall.
     */
    private const val KEY_PENDING_URI = "pending_update_uri"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val CHECK_INTERVAL = 6L * 60L * 60L * 1000L

    /**
     * A non-forced call inside the interval returns silently. A forced call skips the limit and
     * also turns on the up-to-date and error toasts.
     */
    fun checkAsync(activity: Activity, force: Boolean = false) {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_CHECK, 0L)
        // For example, with last = 1,000,000 and now = 10,000,000, the difference is 9,000,000,
        // which is below 21,600,000, so the check is skipped. A clock moved backwards gives a
        // negative difference, which also skips.
        if (!force && now - last < CHECK_INTERVAL) {
            return
        }
        // The timestamp is saved before the fetch starts, so later calls are limited even while
        // this fetch is still running.
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()

        Thread {
            try {
                // A URL stored in preferences takes priority over the built-in one.
                val info = fetchManifest(prefs.getString(KEY_MANIFEST_URL, null) ?: MANIFEST_URL)
                activity.runOnUiThread {
                    // An update is offered only when the manifest version code is above this
                    // build's. Otherwise the result is reported only for a forced check.
                    if (info.versionCode > BuildConfig.VERSION_CODE) {
                        showUpdateDialog(activity, info)
                    } else if (force) {
                        Toast.makeText(
                            activity,
                            "Установлена актуальная версия ${BuildConfig.VERSION_NAME}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Non-forced failures are swallowed, and because the timestamp is already saved,
                // the next automatic try waits the full interval.
                if (force) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "Не удалось проверить обновления: ${e.message ?: "неизвестная ошибка"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }.start()
    }

    /**
     * This call blocks. It throws on a non-2xx status, invalid JSON or a missing required key.
     * "mandatory" defaults to false and "notes" defaults to empty.
     */
    private fun fetchManifest(manifestUrl: String): UpdateInfo {
        val url = URL(manifestUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "FamiPilotChild/${BuildConfig.VERSION_NAME}")
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw Exception("HTTP $code")
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            return UpdateInfo(
                versionCode = json.getInt("version_code"),
                versionName = json.getString("version_name"),
                apkUrl = json.getString("apk_url"),
                sha256 = json.getString("sha256"),
                mandatory = json.optBoolean("mandatory", false),
                notes = json.optString("notes", "")
            )
        } finally {
            // This runs both after a successful return and after any throw.
            conn.disconnect()
        }
    }

    private fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        // Skips the dialog when the activity is already closing.
        if (activity.isFinishing) return
        val msg = buildString {
            append("Доступна версия ")
            append(info.versionName)
            if (info.notes.isNotBlank()) {
                append("\n\n")
                append(info.notes)
            }
            if (info.mandatory) {
                append("\n\nЭто обязательное обновление.")
            }
        }
        // For a mandatory update, the back key, outside touches and the negative button are all
        // unavailable, so the only button left is download.
        val builder = AlertDialog.Builder(activity)
            .setTitle("Обновление FamiPilot")
            .setMessage(msg)
            .setPositiveButton("Скачать и установить") { _, _ ->
                downloadUpdate(activity, info)
            }
            .setCancelable(!info.mandatory)
        if (!info.mandatory) {
            builder.setNegativeButton("Позже", null)
        }
        val dlg = builder.create()
        dlg.setCanceledOnTouchOutside(!info.mandatory)
        dlg.show()
    }

    /**
     * Runs on the UI thread from the dialog button. apkFile must point to the same place as the
     * request destination, because the hash is read from apkFile.
     */
    private fun downloadUpdate(activity: Activity, info: UpdateInfo) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (dir == null) {
            Toast.makeText(activity, "Не удалось открыть каталог загрузок", Toast.LENGTH_LONG).show()
            return
        }
        // For example, a version name "1.2 beta/3" becomes "1.2_beta_3", which keeps the file name
        // to a single path segment.
        val safeVersion = info.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val fileName = "FamiPilot-Child-$safeVersion.apk"
        val apkFile = File(dir, fileName)
        // Removes a leftover file with the same name so that the hash is taken from the new
        // download.
        if (apkFile.exists()) apkFile.delete()

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle("FamiPilot ${info.versionName}")
            .setDescription("Загрузка обновления")
            .setMimeType(APK_MIME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)

        // This id is used by every status query and by getUriForDownloadedFile.
        val dlId = dm.enqueue(request)
        Toast.makeText(activity, "Загрузка обновления началась", Toast.LENGTH_LONG).show()

        // Примитивное ожидание завершения и проверка хэша.
        Thread {
            // Only a successful or failed status sets done. Pending, running and paused statuses
            // keep the loop polling.
            var done = false
            for (i in 0 until 1200) { // до 10 минут
                if (done) break
                val q = DownloadManager.Query().setFilterById(dlId)
                // The cursor is closed on each pass. If the row has disappeared, moveToFirst is
                // false and polling goes on until the loop ends.
                dm.query(q).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val statusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        when (cursor.getInt(statusIdx)) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                done = true
                                try {
                                    val hash = sha256(apkFile)
                                    // The comparison ignores case, so an uppercase hex value in
                                    // the manifest still matches the lowercase digest.
                                    if (!hash.equals(info.sha256, ignoreCase = true)) {
                                        apkFile.delete()
                                        activity.runOnUiThread {
                                            Toast.makeText(
                                                activity,
                                                "Ошибка SHA-256. Обновление удалено.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        // This leaves the whole thread lambda, which also ends the
                                        // polling.
                                        return@Thread
                                    }
                                    // Hands the installer a content URI from DownloadManager
                                    // rather than a file path.
                                    val uri = dm.getUriForDownloadedFile(dlId)
                                        ?: throw Exception("Не удалось получить APK")
                                    activity.runOnUiThread {
                                        prepareInstall(activity, uri)
                                    }
                                } catch (e: Exception) {
                                    activity.runOnUiThread {
                                        Toast.makeText(
                                            activity,
                                            e.message ?: "Ошибка проверки обновления",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                            DownloadManager.STATUS_FAILED -> {
                                done = true
                                // The numeric DownloadManager reason code is shown as-is.
                                val reason = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                                )
                                activity.runOnUiThread {
                                    Toast.makeText(
                                        activity,
                                        "Ошибка загрузки: $reason",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
                // Polls every 500 ms. If no final status arrives before the loop ends, the thread
                // stops without a message while the download may keep going.
                if (!done) Thread.sleep(500)
            }
        }.start()
    }

    /**
     * Reads the file in 8 KiB chunks so it is never held in memory all at once. Returns 64
     * lowercase hex characters.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buf = ByteArray(8192)
            while (true) {
                val n = fis.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff". %02x pads small
        // values, so 10 becomes "0a".
        return md.digest().joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }
    }

    private fun prepareInstall(activity: Activity, uri: Uri) {
        val pm = activity.packageManager
        if (!pm.canRequestPackageInstalls()) {
            val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            // The URI is saved before opening settings so that resumePendingInstall can finish the
            // install later.
            prefs.edit().putString(KEY_PENDING_URI, uri.toString()).apply()
            Toast.makeText(
                activity,
                "Разрешите FamiPilot устанавливать обновления",
                Toast.LENGTH_LONG
            ).show()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return
        }
        launchInstaller(activity, uri)
    }

    /**
     * Does nothing when no URI is stored. If permission is still missing, the URI is kept so a
     * later call can try again.
     */
    fun resumePendingInstall(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val uriStr = prefs.getString(KEY_PENDING_URI, null) ?: return
        if (activity.packageManager.canRequestPackageInstalls()) {
            // The URI is removed before launching, so a failed launch is not retried on every
            // later call.
            prefs.edit().remove(KEY_PENDING_URI).apply()
            launchInstaller(activity, Uri.parse(uriStr))
        }
    }

    private fun launchInstaller(activity: Activity, uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                // Lets the installer read the content URI. A failure such as having no handler
                // becomes a toast.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                "Не удалось открыть установщик APK",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
