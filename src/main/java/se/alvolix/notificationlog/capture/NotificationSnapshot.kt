package se.alvolix.notificationlog.capture

/** The minimal, Android-free representation of a notification used by the classification rules. */
data class NotificationSnapshot(
    val key: String,
    val packageName: String,
    val textContents: String?,
    val hasImage: Boolean,
    val isGroupSummary: Boolean,
    val isRoutine: Boolean,
)
