/*
 * Renders notification log entries as CSV, as space-aligned plain text or as an HTML table, always
 * newest first. Every format uses the same columns: the fields in the settings' order that are
 * also visible. Cell text comes from values, or from htmlValue for HTML, which also escapes the
 * text and may inline an image. htmlStart, htmlRow and htmlEnd can be called separately to stream
 * a table, as long as they come in that order with the same settings.
 */
package se.alvolix.notificationlog.export

import android.content.Context
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.LogField
import se.alvolix.notificationlog.settings.LogViewSettings
import se.alvolix.notificationlog.settings.TimestampFormatter

public object LogExporter {
    /**
     * The header line comes first, followed by one line per entry, joined by newlines with none at
     * the end; an empty entry list yields only the header.
     */
    public fun csv(
        entries: List<NotificationLogEntry>,
        settings: LogViewSettings,
        context: Context? = null,
    ): String = (
        listOf(csvHeader(settings)) +
            entries.sortedByDescending { it.recordedAtEpochMillis }
                .map { entry ->
                    csvRow(entry, settings, context)
                }
    ).joinToString(separator = "\n")

    public fun formatted(
        entries: List<NotificationLogEntry>,
        settings: LogViewSettings,
        context: Context? = null,
    ): String {
        // The header row is included, so header text counts toward the column widths; with no
        // entries the widths are simply the header lengths.
        val rows =
            listOf(headers(settings)) +
                entries.sortedByDescending { it.recordedAtEpochMillis }.map { entry -> values(entry, settings, context) }
        // Column widths: the longest value seen so far in each column.
        val widths =
            rows.fold(emptyList<Int>()) { acc, row ->
                row.mapIndexed { index, value -> maxOf(acc.getOrNull(index) ?: 0, value.length) }
            }
        // Each cell is left-aligned to its column width, so header "app name" (8) over values
        // "Mail" and "Calendar app" (12) gives a width of 12, and "Mail" is padded with 8 trailing
        // spaces.
        return rows.joinToString(separator = "\n") { row -> formattedRow(row, widths) }
    }

    public fun headers(settings: LogViewSettings): List<String> =
        fields(settings).map { field ->
            field.header()
        }

    public fun values(
        entry: NotificationLogEntry,
        settings: LogViewSettings,
        context: Context? = null,
    ): List<String> =
        fields(settings).map { field ->
            when (field) {
                // The timestamp is formatted with the entry's stored time zone id, which may be
                // null.
                LogField.TIMESTAMP ->
                    entry.recordedAtEpochMillis.formatTimestamp(context, settings, entry.eventTimeZoneId)
                LogField.APP_NAME -> entry.appName
                LogField.PACKAGE_NAME -> entry.packageName
                // An enum name such as A_B becomes "a b", the same form that header uses for field
                // names.
                LogField.ACTION -> entry.action.name.lowercase().replace('_', ' ')
                // Null contents become an empty cell instead of the text "null".
                LogField.CONTENTS -> entry.contents.orEmpty()
            }
        }

    public fun csvRow(
        entry: NotificationLogEntry,
        settings: LogViewSettings,
        context: Context? = null,
    ): String = values(entry, settings, context).csvLine()

    public fun csvHeader(settings: LogViewSettings): String = headers(settings).csvLine()

    /**
     * widths must have at least as many entries as values, or indexing throws; columns are
     * separated by two spaces.
     */
    public fun formattedRow(
        values: List<String>,
        widths: List<Int>,
    ): String =
        values.mapIndexed { index, value -> value.padEnd(widths[index]) }
            .joinToString(separator = "  ")

    /**
     * This opens the document, the table and its header row and leaves tbody open, so htmlRow
     * output and then htmlEnd must follow.
     */
    public fun htmlStart(settings: LogViewSettings): String =
        buildString {
            append(
                """<!doctype html><meta charset="utf-8"><table><thead><tr>""",
            )
            fields(settings).forEach { field ->
                append("<th>${field.header().escapeHtml()}</th>")
            }
            append("</tr></thead><tbody>")
        }

    public fun htmlRow(
        entry: NotificationLogEntry,
        settings: LogViewSettings,
        imagePath: String? = null,
        context: Context? = null,
    ): String =
        buildString {
            append("<tr>")
            fields(settings).forEach { field ->
                append("<td>${field.htmlValue(entry, settings, imagePath, context)}</td>")
            }
            append("</tr>")
        }

    public fun htmlEnd(): String = "</tbody></table>"

    public fun html(
        entries: List<NotificationLogEntry>,
        settings: LogViewSettings,
        context: Context? = null,
        imagePath: (NotificationLogEntry) -> String? = { null },
    ): String =
        buildString {
            append(htmlStart(settings))
            // imagePath is called once per entry, in newest-first order.
            entries.sortedByDescending { it.recordedAtEpochMillis }.forEach { entry ->
                append(htmlRow(entry, settings, imagePath(entry), context))
            }
            append(htmlEnd())
        }

    /**
     * settings.order decides column order; fields that are visible but missing from order never
     * appear, and a field repeated in order is repeated as a column.
     */
    private fun fields(settings: LogViewSettings): List<LogField> =
        settings.order.filter { field -> field in settings.visibleFields }

    private fun LogField.header(): String = name.lowercase().replace('_', ' ')

    private fun LogField.htmlValue(
        entry: NotificationLogEntry,
        settings: LogViewSettings,
        imagePath: String?,
        context: Context?,
    ): String {
        val value =
            when (this) {
                LogField.TIMESTAMP ->
                    entry.recordedAtEpochMillis.formatTimestamp(context, settings, entry.eventTimeZoneId)
                LogField.APP_NAME -> entry.appName
                LogField.PACKAGE_NAME -> entry.packageName
                LogField.ACTION -> entry.action.name.lowercase().replace('_', ' ')
                LogField.CONTENTS -> entry.contents.orEmpty()
            }.escapeHtml()
        // Escaping runs first, so the "[image]" marker, which has no escapable characters, is
        // still found and only the inserted img tag stays unescaped; every occurrence is replaced,
        // and the path is escaped on its own for the attribute.
        if (this == LogField.CONTENTS && imagePath != null) {
            return value.replace("[image]", "<img src=\"${imagePath.escapeHtml()}\" alt=\"[image]\">")
        }
        return value
    }

    private fun Long.formatTimestamp(
        context: Context?,
        settings: LogViewSettings,
        eventTimeZoneId: String?,
    ): String = TimestampFormatter.format(context, this, settings, eventTimeZoneId)

    private fun List<String>.csvLine(): String = joinToString(separator = ",") { value -> value.csvValue() }

    /**
     * Every value is quoted and inner quotes are doubled, so say "hi" becomes "say ""hi""", and
     * commas and newlines stay inside one field.
     */
    private fun String.csvValue(): String = "\"${replace("\"", "\"\"")}\""

    /**
     * Ampersands must go first, or the entities added by later steps would be escaped again, e.g.
     * "<" ending up as "&amp;lt;".
     */
    private fun String.escapeHtml(): String =
        replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
}
