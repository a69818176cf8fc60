/*
 * Decides whether the whole device must be locked and acts on that decision. The decision checks,
 * in this order, the manual flag in Prefs, an active lock schedule, then expired temporary access,
 * and the first match gives the reason. enforce starts LockActivity or sends the unlock broadcast
 * only when the outcome differs from the one remembered in lastLocked and lastReason, or when
 * force is set. enforceCached reads the stored policy and reconcile takes one from the caller;
 * both share the remembered outcome.
 */
package lv.welnemex.famipilot.child

import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import org.json.JSONObject

object FullLockController {
    data class Decision(
        val locked: Boolean,
        val reason: String? = null,
    )

    const val REASON_MANUAL = "MANUAL"
    const val REASON_SCHEDULE = "SCHEDULE"
    const val REASON_TEMPORARY_ACCESS_EXPIRED = "TEMPORARY_ACCESS_EXPIRED"

    /**
     * Remembers the last outcome for the whole process; it is null before the first enforce call,
     * so that first call always acts.
     */
    @Volatile
    private var lastLocked: Boolean? = null

    @Volatile
    private var lastReason: String? = null

    fun enforceCached(ctx: Context, force: Boolean = false): Boolean {
        val prefs = Prefs(ctx)
        // An unreadable stored policy is treated as empty, so only the manual flag can lock.
        val policy = try {
            JSONObject(prefs.policyJson)
        } catch (_: Exception) {
            JSONObject()
        }
        return enforce(ctx, policy, force)
    }

    fun reconcile(ctx: Context, policy: JSONObject, force: Boolean = false): Boolean {
        return enforce(ctx, policy, force)
    }

    private fun enforce(ctx: Context, policy: JSONObject, force: Boolean): Boolean {
        val decision = decision(ctx, policy)
        if (decision.locked) {
            // A new reason while the device stays locked restarts LockActivity so it receives the
            // new reason extra.
            if (force || lastLocked != true || lastReason != decision.reason) {
                DeviceControl(ctx).prepareKiosk()
                ctx.startActivity(Intent(ctx, LockActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("famipilot_lock_reason", decision.reason)
                })
            }
        } else if (force || lastLocked != false) {
            ctx.sendBroadcast(Intent("lv.welnemex.famipilot.UNLOCK"))
        }
        // Recorded even when no action was taken.
        lastLocked = decision.locked
        lastReason = decision.reason
        return decision.locked
    }

    fun decision(ctx: Context, policy: JSONObject): Decision {
        val prefs = Prefs(ctx)
        // Manual lock wins, and the schedule and temporary access are then not checked.
        if (prefs.famiLock) {
            return Decision(true, REASON_MANUAL)
        }

        val schedule = policy.optJSONObject("device_lock_schedule")
        if (schedule != null && isScheduleActive(schedule)) {
            return Decision(true, REASON_SCHEDULE)
        }

        val temporaryAccess = policy.optJSONObject("temporary_access")
        if (temporaryAccess != null && isTemporaryAccessExpired(temporaryAccess)) {
            return Decision(true, REASON_TEMPORARY_ACCESS_EXPIRED)
        }

        return Decision(false)
    }

    private fun isScheduleActive(schedule: JSONObject): Boolean {
        if (!schedule.optBoolean("enabled", false)) return false
        // The defaults give a 21:00 to 07:00 window; out-of-range values are clamped to a valid
        // minute of the day.
        val startMinute = schedule.optInt("start_minute", 21 * 60).coerceIn(0, 1439)
        val endMinute = schedule.optInt("end_minute", 7 * 60).coerceIn(0, 1439)
        val days = mutableSetOf<Int>()
        val daysJson = schedule.optJSONArray("days")
        if (daysJson != null) {
            for (i in 0 until daysJson.length()) {
                val day = daysJson.optInt(i, -1)
                // Invalid entries are dropped, and with no valid days the schedule never locks.
                if (day in 0..6) days.add(day)
            }
        }
        if (days.isEmpty()) return false

        val now = LocalDateTime.now()
        // DayOfWeek values run from 1 for Monday to 7 for Sunday, so days here use 0 for Monday to
        // 6 for Sunday.
        val currentDay = now.dayOfWeek.value - 1
        val currentMinute = now.hour * 60 + now.minute
        // Example: start 1260 and end 420 at Tuesday 02:00 gives day 1 and minute 120, which is
        // before the end, so the lock holds if Monday (0) is listed. Equal start and end lock for
        // the whole listed day.
        return when {
            startMinute < endMinute ->
                currentDay in days && currentMinute in startMinute until endMinute
            // Window crosses midnight: the part after midnight belongs to the previous day
            startMinute > endMinute ->
                currentDay in days && currentMinute >= startMinute ||
                    ((currentDay + 6) % 7) in days && currentMinute < endMinute
            else -> currentDay in days
        }
    }

    private fun isTemporaryAccessExpired(temporaryAccess: JSONObject): Boolean {
        if (!temporaryAccess.optBoolean("enabled", false)) return false
        val raw = temporaryAccess.optString("expires_at", "").trim()
        if (raw.isEmpty()) return false
        // A timestamp that cannot be parsed counts as not expired, so it never locks.
        val expiresAt = parseTimeMillis(raw) ?: return false
        return System.currentTimeMillis() >= expiresAt
    }

    private fun parseTimeMillis(value: String): Long? {
        return try {
            // Tries a timestamp with an offset first, then the instant form, and returns null when
            // neither parses.
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try {
                Instant.parse(value).toEpochMilli()
            } catch (_: Exception) {
                null
            }
        }
    }
}
