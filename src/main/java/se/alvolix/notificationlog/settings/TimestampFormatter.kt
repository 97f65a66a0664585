/*
 * Turns an epoch-millisecond value into display text according to the log view settings. format
 * picks a time zone from the settings, then either uses one combined JVM date-time format or joins
 * a date part and a clock part, each built fresh with that zone set.
 */
package se.alvolix.notificationlog.settings

import android.content.Context
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import android.text.format.DateFormat as AndroidDateFormat

object TimestampFormatter {
    fun format(
        context: Context?,
        value: Long,
        settings: LogViewSettings,
        eventTimeZoneId: String?,
    ): String {
        val date = Date(value)
        val timeZone = when (settings.timestampZone) {
            // With no event zone id, the device's current default zone is used; an unrecognised id
            // yields GMT under TimeZone.getTimeZone.
            TimestampZone.EVENT_LOCAL -> eventTimeZoneId?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()
            TimestampZone.LOCAL_NOW -> TimeZone.getDefault()
            TimestampZone.UTC -> TimeZone.getTimeZone("UTC")
        }

        // The combined format is used only when there is no context and both parts are system
        // default. With a context, system defaults still take the split path so the clock can
        // follow the device 12/24-hour setting.
        if (
            context == null &&
            settings.timestampDateFormat == TimestampDateFormat.SYSTEM_DEFAULT &&
            settings.timestampClockFormat == TimestampClockFormat.SYSTEM_DEFAULT
        ) {
            return DateFormat.getDateTimeInstance().apply {
                this.timeZone = timeZone
            }.format(date)
        }

        // The date and clock parts are joined by one space, so YEAR_MONTH_DAY with HOUR_24 has the
        // shape "yyyy-MM-dd HH:mm:ss".
        return "${dateFormatter(settings.timestampDateFormat, timeZone).format(date)} " +
            clockFormatter(context, settings.timestampClockFormat, timeZone).format(date)
    }

    private fun dateFormatter(
        format: TimestampDateFormat,
        timeZone: TimeZone,
    ): DateFormat = when (format) {
        TimestampDateFormat.DAY_MONTH_YEAR -> SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        TimestampDateFormat.MONTH_DAY_YEAR -> SimpleDateFormat("MM-dd-yyyy", Locale.getDefault())
        TimestampDateFormat.SYSTEM_DEFAULT -> DateFormat.getDateInstance()
        TimestampDateFormat.YEAR_MONTH_DAY -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }.apply {
        this.timeZone = timeZone
    }

    private fun clockFormatter(
        context: Context?,
        format: TimestampClockFormat,
        timeZone: TimeZone,
    ): DateFormat {
        return when (format) {
            TimestampClockFormat.HOUR_12 -> SimpleDateFormat("hh:mm:ss a", Locale.getDefault())
            TimestampClockFormat.HOUR_24 -> SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            TimestampClockFormat.SYSTEM_DEFAULT -> {
                // Without a context, the JVM default time format is used instead.
                context
                    ?.let { currentContext ->
                        SimpleDateFormat(
                            if (AndroidDateFormat.is24HourFormat(currentContext)) "HH:mm:ss" else "hh:mm:ss a",
                            Locale.getDefault(),
                        )
                    } ?: DateFormat.getTimeInstance()
            }
        }.apply {
            this.timeZone = timeZone
        }
    }
}
