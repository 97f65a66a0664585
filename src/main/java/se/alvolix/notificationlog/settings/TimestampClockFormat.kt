package se.alvolix.notificationlog.settings

/** User-selectable clock representations for readable timestamps. */
enum class TimestampClockFormat {
    SYSTEM_DEFAULT,
    HOUR_24,
    HOUR_12
}
