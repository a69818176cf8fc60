package lv.welnemex.famipilot.child

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object AppInventory {
    /** The launchable apps, one entry per package, for ApiClient.syncApps. */
    fun collect(ctx: Context): JSONArray {
        val pm = ctx.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = JSONArray()
        pm.queryIntentActivities(launcher, 0)
            .distinctBy { it.activityInfo.packageName }
            .forEach {
                apps.put(JSONObject()
                    .put("package_name", it.activityInfo.packageName)
                    .put("app_name", it.loadLabel(pm).toString()))
            }
        return apps
    }
}
