package se.alvolix.notificationlog

import android.content.Context
import java.text.Collator
import java.util.Comparator
import java.util.Locale
import se.alvolix.notificationlog.data.EncryptedNotificationLogStore

/**
 * Sorts apps by name using the supplied string order.
 */
private class AppFilterComparator(private val comparator: Comparator<String>) :
        Comparator<ViewLogsFragment.LoggedApp> {
    override fun compare(o1: ViewLogsFragment.LoggedApp, o2: ViewLogsFragment.LoggedApp): Int {
        return comparator.compare(o1.name, o2.name)
    }
}

/**
 * The apps that appear in the stored log, one each under the name of its newest entry, sorted in
 * the device locale's order.
 */
internal fun loadApps(appContext: Context): List<ViewLogsFragment.LoggedApp> {
    val collator = Collator.getInstance(Locale.getDefault())
    return EncryptedNotificationLogStore(appContext).readAll()
        .asReversed()
        .distinctBy { it.packageName }
        .map { ViewLogsFragment.LoggedApp(it.appName, it.packageName) }
        .sortedWith(AppFilterComparator(collator::compare))
}
