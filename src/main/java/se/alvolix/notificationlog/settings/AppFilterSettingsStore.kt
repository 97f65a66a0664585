package se.alvolix.notificationlog.settings

import android.content.Context
import androidx.core.content.edit

class AppFilterSettingsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        FILE_NAME,
        Context.MODE_PRIVATE,
    )

    fun load(): AppFilterSettings =
        AppFilterSettings(
            mode = AppRuleMode.valueOf(preferences.getString(MODE, AppRuleMode.BLACKLIST.name)!!),
            selectedPackages = preferences.getStringSet(SELECTED_PACKAGES, emptySet())?.toSet().orEmpty(),
            onlySeenApps = preferences.getBoolean(ONLY_SEEN_APPS, false),
            seenAppsFirst = preferences.getBoolean(SEEN_APPS_FIRST, true),
        )

    fun save(settings: AppFilterSettings) {
        preferences.edit {
            putString(MODE, settings.mode.name)
            putStringSet(SELECTED_PACKAGES, settings.selectedPackages)
            putBoolean(ONLY_SEEN_APPS, settings.onlySeenApps)
            putBoolean(SEEN_APPS_FIRST, settings.seenAppsFirst)
        }
    }

    /** Drops stored picks whose packages are no longer installed, preserving mode and other fields. */
    fun removeUninstalledPackages(installedPackages: Set<String>) {
        val settings = load()
        val updated = settings.selectedPackages.intersect(installedPackages)
        // Saves only when a pick was dropped, so an unchanged set causes no write.
        if (updated != settings.selectedPackages) save(settings.copy(selectedPackages = updated))
    }

    private companion object {
        /**
         * Renaming any of these keys leaves values stored under the old names unread.
         */
        const val FILE_NAME = "app-filter-settings"
        const val MODE = "mode"
        const val SELECTED_PACKAGES = "selected_packages"
        const val ONLY_SEEN_APPS = "only_seen_apps"
        const val SEEN_APPS_FIRST = "seen_apps_first"
    }
}
