/*
 * Holds one page of log entries and a nullable cursor for the following page.
 */
package se.alvolix.notificationlog.data

import se.alvolix.notificationlog.model.NotificationLogEntry

public data class NotificationLogPage(
    val entries: List<NotificationLogEntry>,
    val nextCursor: NewestLogCursor?,
)
