package se.alvolix.notificationlog.settings

/** Which fields to show and in what order. */
data class LogViewSettings(
    val visibleFields: Set<LogField> = setOf(
        LogField.TIMESTAMP,
        LogField.APP_NAME,
        LogField.ACTION,
        LogField.CONTENTS
    ),
    /** Order in which the fields are displayed. */
    val order: List<LogField> = LogField.entries,
    val timestampZone: TimestampZone = TimestampZone.EVENT_LOCAL,
    val timestampDateFormat: TimestampDateFormat = TimestampDateFormat.SYSTEM_DEFAULT,
    val timestampClockFormat: TimestampClockFormat = TimestampClockFormat.SYSTEM_DEFAULT,
    /** Which event kinds the log may display. */
    val visibleEvents: Set<DisplayEvent> = DisplayEvent.entries.toSet(),
)
