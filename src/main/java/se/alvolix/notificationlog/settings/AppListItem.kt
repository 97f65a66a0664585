package se.alvolix.notificationlog.settings

/**
 * Rows produced by AppListOrdering.items: section titles, apps and a separator.
 */
sealed interface AppListItem {
    data class SectionTitle(val value: String) : AppListItem
    data class App(val value: ListedApp) : AppListItem
    data object Separator : AppListItem
}
