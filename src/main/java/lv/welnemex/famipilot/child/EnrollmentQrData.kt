/*
 * Holds a parsed enrollment code; server is null when it is missing or not https.
 */
package lv.welnemex.famipilot.child

data class EnrollmentQrData(
    val server: String?,
    val token: String,
)
