package se.alvolix.notificationlog.model

import java.util.UUID

/**
 * One row in the audit log — a single notification lifecycle event.
 *
 * [contents] may be null. [imageId] identifies a separately stored image, or is null when no
 * image was captured for this entry.
 */
data class NotificationLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val recordedAtEpochMillis: Long,
    val eventTimeZoneId: String? = null,
    val packageName: String,
    val appName: String,
    val action: NotificationAction,
    val contents: String?,
    val previousContents: String? = null,
    val imageId: String? = null,
)
