package se.alvolix.notificationlog

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import se.alvolix.notificationlog.data.EncryptedNotificationLogStore
import se.alvolix.notificationlog.settings.LogViewSettingsStore

internal suspend fun ViewLogsFragment.loadLogsPage(generation: Int, appContext: Context) {
    val page =
            withContext(Dispatchers.IO) {
                // Pages hold at most 80 entries, starting at the saved cursor.
                EncryptedNotificationLogStore(appContext).readNewest(nextCursor, ViewLogsFragment.PAGE_SIZE)
            }
    // A newer load has started since this one; its page is dropped.
    if (generation != loadGeneration) return
    nextCursor = page.nextCursor
    // A null cursor means the store has no older rows.
    noMoreRows = nextCursor == null
    // The visible counts before and after show whether the filters hid the whole page.
    val visibleCountBeforePage = visibleRows(LogViewSettingsStore(requireContext()).load()).size
    rows.addAll(page.entries.map { ViewLogsFragment.LogRow(it) })
    binding?.let { render(it) }
    val visibleCountAfterPage = visibleRows(LogViewSettingsStore(requireContext()).load()).size
    // Keep paging while the app filter or the visible events hide every row of the new page.
    val shouldLoadAnotherPage =
            visibleCountAfterPage == visibleCountBeforePage &&
                    !noMoreRows
    loading = false
    binding?.logsRefresh?.isRefreshing = false
    if (shouldLoadAnotherPage) {
        loadLogs(false)
    }
}
