/*
 * Manifest values passed from fetchManifest to the dialog and the download.
 */
package lv.welnemex.famipilot.child

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val mandatory: Boolean,
    val notes: String
)
