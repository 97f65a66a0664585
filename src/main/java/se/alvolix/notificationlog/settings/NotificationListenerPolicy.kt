/*
 * Needs every event type in rules, since getValue throws on a missing key.
 */
package se.alvolix.notificationlog.settings

object NotificationListenerPolicy {
    fun shouldRun(
        rules: Map<LoggingType, LoggingRule>,
        hasEnabledEventOverride: Boolean = false
    ): Boolean = LoggingType.eventTypes.any { type -> rules.getValue(type).enabled } ||
        hasEnabledEventOverride
}
