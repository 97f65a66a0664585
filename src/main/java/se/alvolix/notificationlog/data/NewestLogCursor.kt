package se.alvolix.notificationlog.data

/**
 * Where the next, older page starts: just before the entry [entryId], the oldest one already
 * read. Newer entries arriving in between don't move it.
 */
data class NewestLogCursor(
    val entryId: String,
    val recordedAtEpochMillis: Long,
)
