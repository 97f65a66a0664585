package se.alvolix.notificationlog.settings

/** Centralises whitelist and blacklist matching of package names. */
object NotificationRuleEvaluator {
    /**
     * An empty selection blocks every package under WHITELIST and allows every package under
     * BLACKLIST.
     */
    fun allows(filter: AppFilterSettings, packageName: String): Boolean {
        val selected = packageName in filter.selectedPackages
        return when (filter.mode) {
            AppRuleMode.WHITELIST -> selected
            AppRuleMode.BLACKLIST -> !selected
        }
    }
}
