package lv.welnemex.famipilot.child

import android.net.Uri

object EnrollmentQr {
    fun parse(raw: String): EnrollmentQrData? {
        val value = raw.trim()
        if (!value.startsWith("famipilot://enroll")) {
            return null
        }
        return try {
            val uri = Uri.parse(value)
            val token = uri.getQueryParameter("token")?.trim().orEmpty()
            if (token.isEmpty()) {
                null
            } else {
                // A server value that is not https becomes null instead of rejecting the whole
                // code, so the token is still returned.
                val server = uri.getQueryParameter("server")
                    ?.trim()
                    ?.takeIf { it.startsWith("https://") }
                EnrollmentQrData(server, token)
            }
        } catch (_: Exception) {
            null
        }
    }
}
