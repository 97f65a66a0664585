package se.alvolix.notificationlog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import se.alvolix.notificationlog.data.EncryptedNotificationLogStore

/** Removes the entry and its image off the main thread, then reloads the list from the top. */
internal suspend fun deleteLog(fragment: ViewLogsFragment, entryId: String) {
    val appContext = fragment.requireContext().applicationContext
    withContext(Dispatchers.IO) {
        EncryptedNotificationLogStore(appContext).delete(entryId)
    }
    fragment.loadLogs(reset = true)
}
