package se.alvolix.notificationlog.settings

import android.content.Context
import androidx.core.content.edit

class AppLockStore(context: Context) {
    private val prefs = context.getSharedPreferences("app-lock", Context.MODE_PRIVATE)

    /**
     * Reads storage on every access; false until first set.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit { putBoolean("enabled", value) }
}
