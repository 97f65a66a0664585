/*
 * Holds one type's two logging switches, both on by default.
 */
package se.alvolix.notificationlog.settings

data class LoggingRule(
    val enabled: Boolean = true,
    val ignoreRoutineUpdates: Boolean = true
)
