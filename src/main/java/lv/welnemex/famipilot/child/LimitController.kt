/*
 * Compares each app's daily usage with its limit from the stored policy and blocks the foreground
 * app once its limit is reached. state combines today's foreground seconds, taken from the
 * supplied snapshots or from UsageClock, with the same-day reset offset and bonus. enforceCurrent
 * applies it to the current package, shows AppLimitActivity, and reports the event once per app
 * per day.
 */
package lv.welnemex.famipilot.child

import android.content.Context
import java.time.LocalDate
import org.json.JSONObject

object LimitController {
    data class State(
        val packageName: String,
        val appName: String,
        val rawUsedSeconds: Int,
        val resetOffsetSeconds: Int,
        val bonusSeconds: Int,
        val usedSeconds: Int,
        val baseLimitSeconds: Int,
        val effectiveLimitSeconds: Int,
        val reached: Boolean,
    )

    fun state(
        ctx: Context,
        packageName: String,
        snapshots: Map<String, UsageClock.Snapshot>? = null,
    ): State? {
        /**
         * This app itself is never limited.
         */
        if (packageName == ctx.packageName) return null
        val policy = try {
            JSONObject(Prefs(ctx).policyJson)
        } catch (_: Exception) {
            // An unreadable policy means no limit here, not an empty policy.
            return null
        }
        val app = policy.optJSONObject("apps")?.optJSONObject(packageName) ?: return null
        if (!app.optBoolean("enabled", true)) return null
        if (app.optBoolean("manual_blocked", false)) return null
        /**
         * A missing or null limit, or one of zero or below, leaves the app unlimited.
         */
        if (!app.has("daily_limit_seconds") || app.isNull("daily_limit_seconds")) return null
        val baseLimitSeconds = app.optInt("daily_limit_seconds", 0)
        if (baseLimitSeconds <= 0) return null

        /**
         * The snapshot value is used first; UsageClock is asked only when there is no snapshot for
         * the package.
         */
        val rawUsedSeconds = snapshots?.get(packageName)?.foregroundSeconds
            ?: UsageClock.secondsToday(ctx, packageName)
        val adjustmentDate = app.optString("adjustment_date", "")
        /**
         * The offset and bonus apply only on the date they were set for; an adjustment_date from
         * an earlier day is ignored.
         */
        val isToday = adjustmentDate == LocalDate.now().toString()
        val resetOffsetSeconds = if (isToday) app.optInt("today_usage_offset_seconds", 0) else 0
        val bonusSeconds = if (isToday) app.optInt("today_bonus_seconds", 0) else 0
        /**
         * Example: raw 3000, offset 1200, base 1800 and bonus 600 give used 1800 against a limit
         * of 2400, so the limit is not reached.
         */
        val usedSeconds = (rawUsedSeconds - resetOffsetSeconds).coerceAtLeast(0)
        val effectiveLimitSeconds = baseLimitSeconds + bonusSeconds.coerceAtLeast(0)
        return State(
            packageName = packageName,
            appName = appName(ctx, packageName),
            rawUsedSeconds = rawUsedSeconds,
            resetOffsetSeconds = resetOffsetSeconds.coerceAtLeast(0),
            bonusSeconds = bonusSeconds.coerceAtLeast(0),
            usedSeconds = usedSeconds,
            baseLimitSeconds = baseLimitSeconds,
            effectiveLimitSeconds = effectiveLimitSeconds,
            reached = usedSeconds >= effectiveLimitSeconds,
        )
    }

    fun enforceCurrent(ctx: Context, day: UsageClock.DayUsage) {
        val pkg = day.currentPackage ?: return
        val snapshots = day.snapshots.associateBy { it.packageName }
        val state = state(ctx, pkg, snapshots) ?: return
        if (!state.reached) return
        // The activity is shown on every call while the limit is reached; only the event report
        // below happens once.
        AppLimitActivity.show(ctx, state.packageName, state.appName, state.usedSeconds, state.effectiveLimitSeconds)
        val prefs = ctx.getSharedPreferences("limit_events", Context.MODE_PRIVATE)
        // The key includes the date, so the report is sent again on the next day.
        val key = "${LocalDate.now()}|done|${state.packageName}"
        if (prefs.getBoolean(key, false)) return
        // The key is marked before sending, so a failed send is not retried that day.
        prefs.edit().putBoolean(key, true).apply()
        // The network call runs off the calling thread, and its errors are ignored.
        Thread {
            try {
                ApiClient(Prefs(ctx)).event("APP_LIMIT_REACHED", "${state.appName}: дневной лимит закончился")
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Falls back to the package name when the label cannot be read.
     */
    private fun appName(ctx: Context, pkg: String): String =
        try { ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString() }
        catch (_: Exception) { pkg }
}
