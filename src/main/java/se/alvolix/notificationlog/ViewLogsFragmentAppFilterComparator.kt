package se.alvolix.notificationlog

import java.util.Comparator

/**
 * Sorts apps by name using the supplied string order.
 */
private class AppFilterComparator(private val comparator: Comparator<String>) :
        Comparator<ViewLogsFragment.LoggedApp> {
    override fun compare(o1: ViewLogsFragment.LoggedApp, o2: ViewLogsFragment.LoggedApp): Int {
        return comparator.compare(o1.name, o2.name)
    }
}
