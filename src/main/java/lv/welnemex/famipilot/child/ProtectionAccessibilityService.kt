package lv.welnemex.famipilot.child

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** Runs the protection check as soon as another window comes to the front. */
class ProtectionAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) ProtectionService.check(this)
    }

    override fun onInterrupt() {}
}
