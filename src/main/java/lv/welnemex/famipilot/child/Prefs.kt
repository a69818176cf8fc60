package lv.welnemex.famipilot.child

import android.content.Context

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("famipilot", Context.MODE_PRIVATE)

    var deviceId: String
        get() = sp.getString("device_id", "").orEmpty()
        set(value) = sp.edit().putString("device_id", value).apply()

    var deviceToken: String
        get() = sp.getString("device_token", "").orEmpty()
        set(value) = sp.edit().putString("device_token", value).apply()

    var policyJson: String
        get() = sp.getString("policy_json", "{}").orEmpty()
        set(value) = sp.edit().putString("policy_json", value).apply()

    /** The parent's manual lock, set by the LOCK and UNLOCK commands. */
    var famiLock: Boolean
        get() = sp.getBoolean("fami_lock", false)
        set(value) = sp.edit().putBoolean("fami_lock", value).apply()

    /** Where ApiClient sends its calls; a run points it at the stand-in on this machine. */
    var serverUrl: String
        get() = sp.getString("server_url", MainActivity.EXPECTED_SERVER).orEmpty()
        set(value) = sp.edit().putString("server_url", value).apply()
}
