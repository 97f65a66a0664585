package se.alvolix.notificationlog.settings

/**
 * Stored by name, so renaming a constant breaks AppFilterSettingsStore.load.
 */
enum class AppRuleMode {
    WHITELIST,
    BLACKLIST,
}
