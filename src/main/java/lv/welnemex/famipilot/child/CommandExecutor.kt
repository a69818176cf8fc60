package lv.welnemex.famipilot.child

import android.content.Context

class CommandExecutor(private val ctx: Context) {
    private val prefs = Prefs(ctx)

    /**
     * Stores the server's policy, carries out and acknowledges the queued commands, then
     * reconciles the lock state. Throws when the server can't be reached or refuses.
     */
    fun syncOnce() {
        val api = ApiClient(prefs)
        val policy = api.policy()
        prefs.policyJson = policy.toString()
        val commands = api.commands()
        for (i in 0 until commands.length()) {
            val command = commands.getJSONObject(i)
            when (command.optString("type")) {
                "LOCK" -> prefs.famiLock = true
                "UNLOCK" -> prefs.famiLock = false
            }
            api.ack(command.getString("id"))
        }
        FullLockController.reconcile(ctx, policy)
    }
}
