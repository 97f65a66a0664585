/*
 * Three choices of zone for shown timestamps, each mapped to a TimeZone when formatting.
 */
package se.alvolix.notificationlog.settings

enum class TimestampZone {
    EVENT_LOCAL,
    LOCAL_NOW,
    UTC,
}
