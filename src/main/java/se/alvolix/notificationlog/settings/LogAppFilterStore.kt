package se.alvolix.notificationlog.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores which apps are allowed into the log view.
 */
class LogAppFilterStore(context: Context) {
    data class App(val name: String, val packageName: String)

    private val prefs: SharedPreferences = context.getSharedPreferences("log-app-filter", Context.MODE_PRIVATE)

    /** The selected packages, independent of the labels they had at selection time. */
    fun selectedPackages(): Set<String> {
        /**
         * Copied because the set returned by SharedPreferences must not be modified.
         */
        return prefs.getStringSet(KEY_PACKAGES, emptySet()).orEmpty().toSet()
    }

    /** The selected apps with the labels they had at selection time. */
    fun selectedApps(): List<App> {
        return selectedPackages().map { packageName ->
            App(prefs.getString(NAME_KEY_PREFIX + packageName, packageName) ?: "", packageName)
        }
    }

    /** Sets [apps] as the allow-list, replacing any previous selection. */
    fun save(apps: Collection<App>) {
        val editor = prefs.edit()
        val packages = apps.map { it.packageName }.toSet()
        // Labels of packages left out of the new selection are dropped, so they do not linger.
        val staleKeys = prefs.all.keys.filter { key ->
            key.startsWith(NAME_KEY_PREFIX) && key.removePrefix(NAME_KEY_PREFIX) !in packages
        }
        staleKeys.forEach { editor.remove(it) }
        editor.putStringSet(KEY_PACKAGES, packages)
        // If two apps share a package name, the last label wins.
        apps.forEach { editor.putString(NAME_KEY_PREFIX + it.packageName, it.name) }
        editor.apply()
    }

    fun clear() {
        val editor = prefs.edit()
        editor.remove(KEY_PACKAGES)
        prefs.all.keys.filter { it.startsWith(NAME_KEY_PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
    }

    private companion object {
        const val KEY_PACKAGES = "packages"

        const val NAME_KEY_PREFIX = "name:"
    }
}
