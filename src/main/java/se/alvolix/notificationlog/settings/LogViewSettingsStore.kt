/*
 * Converts LogViewSettings to and from a private preferences file, storing each enum by its name:
 * the sets become string sets and the field order becomes one comma-joined string. load falls back
 * to the LogViewSettings defaults for any missing key, and save writes every key in a single edit.
 */
package se.alvolix.notificationlog.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Stores which fields to show and in what order.
 */
class LogViewSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("log-view-settings", Context.MODE_PRIVATE)

    /**
     * Stored names go through valueOf, so a name that matches no current enum constant throws
     * IllegalArgumentException rather than being skipped.
     */
    fun load(): LogViewSettings = LogViewSettings(
        visibleFields = prefs.getStringSet("visible", LogViewSettings().visibleFields.map { it.name }.toSet())!!
            .map { LogField.valueOf(it) }.toSet(),
        // Without a stored order, the fields keep their declaration order.
        order = prefs.getString("order", null)?.split(',')?.map { LogField.valueOf(it) }
            ?: LogField.entries,
        timestampZone = TimestampZone.valueOf(prefs.getString("zone", TimestampZone.EVENT_LOCAL.name)!!),
        timestampDateFormat = TimestampDateFormat.valueOf(
            prefs.getString("date_format", TimestampDateFormat.SYSTEM_DEFAULT.name)!!
        ),
        timestampClockFormat = TimestampClockFormat.valueOf(
            prefs.getString("clock_format", TimestampClockFormat.SYSTEM_DEFAULT.name)!!
        ),
        visibleEvents = prefs.getStringSet("visible_events", DisplayEvent.entries.map { it.name }.toSet())!!
            .map { DisplayEvent.valueOf(it) }.toSet(),
    )

    fun save(settings: LogViewSettings) {
        prefs.edit {
            putStringSet("visible", settings.visibleFields.map { it.name }.toSet())
            // An order of [TIMESTAMP, APP_NAME] is stored as "TIMESTAMP,APP_NAME", which load
            // splits back on commas.
            putString("order", settings.order.joinToString(",") { it.name })
            putString("zone", settings.timestampZone.name)
            putString("date_format", settings.timestampDateFormat.name)
            putString("clock_format", settings.timestampClockFormat.name)
            putStringSet("visible_events", settings.visibleEvents.map { it.name }.toSet())
        }
    }
}
