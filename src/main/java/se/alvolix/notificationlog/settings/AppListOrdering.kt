package se.alvolix.notificationlog.settings

object AppListOrdering {
    fun items(
        allApps: List<ListedApp>,
        onlySeen: Boolean,
        seenAppsFirst: Boolean,
    ): List<AppListItem> {
        val sorted = allApps.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
        // With onlySeen, apps kept here are seen or edited, so unseen below holds only edited
        // apps.
        val available = if (onlySeen) sorted.filter { it.seen || it.edited } else sorted
        val seen = available.filter { it.seen }
        val unseen = available.filter { !it.seen }
        // Falls back to one flat alphabetical list when grouping is off or nothing is seen.
        if (!seenAppsFirst || seen.isEmpty()) return available.map(AppListItem::App)
        return buildList {
            // The "Seen apps" title is added only when another section follows it.
            if (!onlySeen) add(AppListItem.SectionTitle("Seen apps"))
            if (onlySeen && unseen.isNotEmpty()) add(AppListItem.SectionTitle("Seen apps"))
            seen.forEach { add(AppListItem.App(it)) }
            if (onlySeen) {
                if (unseen.isNotEmpty()) {
                    add(AppListItem.Separator)
                    add(AppListItem.SectionTitle("Edited apps"))
                    unseen.forEach { add(AppListItem.App(it)) }
                }
            } else {
                add(AppListItem.Separator)
                add(AppListItem.SectionTitle("All apps"))
                // Seen apps are listed again here, so they appear twice.
                available.forEach { add(AppListItem.App(it)) }
            }
        }
    }
}
