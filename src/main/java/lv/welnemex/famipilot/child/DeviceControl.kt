package lv.welnemex.famipilot.child

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

class DeviceControl(private val ctx: Context) {
    private val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun isOwner(): Boolean = dpm.isDeviceOwnerApp(ctx.packageName)

    /** As device owner, allows this app's lock task, so LockActivity can run in kiosk mode. */
    fun prepareKiosk() {
        if (!isOwner()) return
        dpm.setLockTaskPackages(ComponentName(ctx, AdminReceiver::class.java), arrayOf(ctx.packageName))
    }
}

class AdminReceiver : DeviceAdminReceiver()
