/*
 * Keeps optional per-app sets of enabled LoggingType names under "events:"-prefixed keys; an
 * absent key means the app follows the global rules. Each write refreshes the notification
 * listener component from the global rules plus whether any override holds an enabled event.
 */
package se.alvolix.notificationlog.settings

import android.content.Context
import androidx.core.content.edit

class PerAppEventSettingsStore(context: Context) {

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun usesGlobal(packageName: String): Boolean = !preferences.contains(key(packageName))

    fun isEnabled(packageName: String, type: LoggingType, globalEnabled: Boolean): Boolean {
        // An override stores names, so a set of ["APPEARING"] makes APPEARING true and EDITS false
        // regardless of globalEnabled.
        val events = preferences.getStringSet(key(packageName), null) ?: return globalEnabled
        return type.name in events
    }

    fun useGlobal(packageName: String) {
        preferences.edit { remove(key(packageName)) }
        updateListenerComponent()
    }

    /**
     * Seeds the override with the currently enabled global types, so the app's behaviour is
     * unchanged until edited.
     */
    fun startUsingOverride(packageName: String, globalEvents: Map<LoggingType, Boolean>) {
        saveEvents(
            packageName,
            globalEvents.filterValues { it }.keys
        )
    }

    fun setEnabled(packageName: String, type: LoggingType, enabled: Boolean) {
        // Copies the stored set before changing it; with no override yet it starts empty, so only
        // this type ends up enabled.
        val events = preferences.getStringSet(key(packageName), emptySet()).orEmpty().toMutableSet()
        if (enabled) {
            events += type.name
        } else {
            events -= type.name
        }
        preferences.edit { putStringSet(key(packageName), events) }
        updateListenerComponent()
    }

    fun hasOverride(packageName: String): Boolean = !usesGlobal(packageName)

    /**
     * An override whose set is empty turns off all events for that app, so it does not count here.
     */
    fun hasEnabledEventOverride(): Boolean = preferences
        .all
        .filterKeys { key -> key.startsWith(KEY_PREFIX) }
        .values
        .any { value -> value is Set<*> && value.isNotEmpty() }

    fun removeUninstalledPackages(installedPackages: Set<String>) {
        val staleKeys = preferences.all.keys
            .filter { key -> key.startsWith(KEY_PREFIX) }
            .filter { key -> key.removePrefix(KEY_PREFIX) !in installedPackages }
        // Returns early so the listener state is not recomputed when nothing was removed.
        if (staleKeys.isEmpty()) return

        preferences.edit { staleKeys.forEach(::remove) }
        updateListenerComponent()
    }

    private fun saveEvents(packageName: String, enabledEvents: Set<LoggingType>) {
        preferences.edit { putStringSet(key(packageName), enabledEvents.mapTo(mutableSetOf()) { it.name }) }
        updateListenerComponent()
    }

    private fun updateListenerComponent() {
        val ruleStore = LoggingRuleStore(appContext)
        NotificationListenerComponentController.update(
            appContext,
            LoggingType.entries.associateWith(ruleStore::ruleFor),
            hasEnabledEventOverride()
        )
    }

    private fun key(packageName: String): String = "$KEY_PREFIX$packageName"

    private companion object {
        const val FILE_NAME = "per-app-event-settings"
        const val KEY_PREFIX = "events:"
    }
}
