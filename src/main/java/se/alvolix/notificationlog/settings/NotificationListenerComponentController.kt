/*
 * Turns the current rules into an enabled or disabled state for the capture service component. It
 * writes that state only when it differs from the current one, and asks the system to rebind the
 * listener when it should run.
 */
package se.alvolix.notificationlog.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.util.Log
import se.alvolix.notificationlog.capture.NotificationCaptureService

/** Keeps Android's listener binding aligned with the notification types the user wants to store. */
object NotificationListenerComponentController {
    fun update(
        context: Context,
        rules: Map<LoggingType, LoggingRule>,
        hasEnabledEventOverride: Boolean = false
    ) {
        val applicationContext = context.applicationContext
        val component = ComponentName(
            applicationContext,
            NotificationCaptureService::class.java
        )
        val packageManager = applicationContext.packageManager
        val shouldRun = NotificationListenerPolicy.shouldRun(rules, hasEnabledEventOverride)
        val desiredState = if (shouldRun) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }

        // A component never set explicitly reports the default state, which matches neither value,
        // so the first call always writes; DONT_KILL_APP keeps the app process alive.
        if (packageManager.getComponentEnabledSetting(component) != desiredState) {
            packageManager.setComponentEnabledSetting(
                component,
                desiredState,
                PackageManager.DONT_KILL_APP
            )
        }

        if (shouldRun) {
            try {
                // Throws SecurityException while notification access is missing; that case is only
                // logged.
                NotificationListenerService.requestRebind(component)
            } catch (exception: SecurityException) {
                Log.w(
                    TAG,
                    "Notification access is not granted yet; Android will bind after the user grants it",
                    exception
                )
            }
        }
    }

    private const val TAG = "NotificationListenerControl"
}
