/*
 * Persists a LoggingRule for each LoggingType in a private preferences file, keyed by the
 * lowercased type name plus a suffix. Every save also recomputes whether the notification listener
 * component should be enabled, using all current rules together with the per-app override store.
 */
package se.alvolix.notificationlog.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class LoggingRuleStore(context: Context) {

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Absent keys read as true, matching LoggingRule's own defaults.
     */
    fun ruleFor(type: LoggingType): LoggingRule = LoggingRule(
        enabled = preferences.getBoolean(key(type, "enabled"), true),
        ignoreRoutineUpdates = preferences.getBoolean(
            key(type, "ignore_routine_updates"),
            true
        )
    )

    fun save(type: LoggingType, rule: LoggingRule) {
        preferences.edit {
            write(type, rule)
        }
        // Runs after the edit so that ruleFor already reads the new values, since apply updates
        // the in-memory preferences at once.
        updateListenerComponent()
    }

    private fun SharedPreferences.Editor.write(type: LoggingType, rule: LoggingRule) {
        putBoolean(key(type, "enabled"), rule.enabled)
        putBoolean(key(type, "ignore_routine_updates"), rule.ignoreRoutineUpdates)
    }

    private fun key(type: LoggingType, suffix: String): String =
        "${type.name.lowercase()}.$suffix"

    private fun updateListenerComponent() {
        NotificationListenerComponentController.update(
            appContext,
            LoggingType.entries.associateWith(::ruleFor),
            PerAppEventSettingsStore(appContext).hasEnabledEventOverride()
        )
    }

    private companion object {
        const val FILE_NAME = "logging-rules"
    }
}
