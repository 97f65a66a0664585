package se.alvolix.notificationlog.settings

/**
 * Defaults match the fallbacks AppFilterSettingsStore.load uses when a key is absent.
 */
data class AppFilterSettings(
    val mode: AppRuleMode = AppRuleMode.BLACKLIST,
    val selectedPackages: Set<String> = emptySet(),
    val onlySeenApps: Boolean = false,
    val seenAppsFirst: Boolean = true,
)
