/*
 * Decides whether a notification is logged: with logGroupSummaries on, everything is; otherwise
 * group summaries and GROUP_SUMMARY_CANCELLED actions are skipped, and the two-argument overload
 * passes no action.
 */
package se.alvolix.notificationlog.capture

import se.alvolix.notificationlog.model.NotificationAction

object GroupSummaryPolicy {
    fun shouldLog(snapshot: NotificationSnapshot, logGroupSummaries: Boolean): Boolean =
        shouldLog(snapshot, null, logGroupSummaries)

    fun shouldLog(
        snapshot: NotificationSnapshot,
        action: NotificationAction?,
        logGroupSummaries: Boolean,
    ): Boolean =
        logGroupSummaries ||
            (!snapshot.isGroupSummary &&
                action != NotificationAction.GROUP_SUMMARY_CANCELLED)
}
