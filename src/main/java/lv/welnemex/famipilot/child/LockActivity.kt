package lv.welnemex.famipilot.child

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen lock, opened by FullLockController with the reason in famipilot_lock_reason and
 * closed by the UNLOCK broadcast. As device owner it runs in lock task (kiosk) mode.
 */
class LockActivity : Activity() {
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (DeviceControl(this@LockActivity).isOwner()) stopLockTask()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reason = when (intent.getStringExtra("famipilot_lock_reason")) {
            FullLockController.REASON_MANUAL -> "Родитель заблокировал устройство."
            FullLockController.REASON_SCHEDULE -> "Сейчас время блокировки по расписанию."
            FullLockController.REASON_TEMPORARY_ACCESS_EXPIRED -> "Временный доступ закончился."
            else -> "Устройство заблокировано родителем."
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(this@LockActivity).apply {
                text = "🔒 Устройство заблокировано"
                textSize = 24f
                setTextColor(Color.WHITE)
            })
            addView(TextView(this@LockActivity).apply {
                text = reason
                textSize = 16f
                setTextColor(Color.rgb(203, 213, 225))
            })
        })
        registerReceiver(unlockReceiver, IntentFilter("lv.welnemex.famipilot.UNLOCK"), Context.RECEIVER_NOT_EXPORTED)
        if (DeviceControl(this).isOwner()) startLockTask()
    }

    override fun onDestroy() {
        unregisterReceiver(unlockReceiver)
        super.onDestroy()
    }

    // Back does not leave the lock screen.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {}
}
