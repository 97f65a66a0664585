/*
 * Persists one capture flag in a private preferences file, reading it on every get and writing it
 * on every set, so no value is cached in memory. The write goes through the androidx edit helper,
 * which applies asynchronously.
 */
package se.alvolix.notificationlog.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * User preferences for filtering or otherwise modifying which notifications are logged.
 */
class CaptureSettingsStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Reads false until a value has been stored.
     */
    var logGroupSummaries: Boolean
        get() = preferences.getBoolean(LOG_GROUP_SUMMARIES, false)
        set(value) = preferences.edit { putBoolean(LOG_GROUP_SUMMARIES, value) }

    private companion object {
        const val FILE_NAME = "capture-settings"
        const val LOG_GROUP_SUMMARIES = "log_group_summaries"
    }
}
