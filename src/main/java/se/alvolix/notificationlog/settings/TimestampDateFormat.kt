/*
 * Three fixed orderings of year, month and day, or the system's choice.
 */
package se.alvolix.notificationlog.settings

/** User-selectable date representations. */
enum class TimestampDateFormat {
    SYSTEM_DEFAULT,
    YEAR_MONTH_DAY,
    DAY_MONTH_YEAR,
    MONTH_DAY_YEAR
}
