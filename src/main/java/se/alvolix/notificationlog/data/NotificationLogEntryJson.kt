/*
 * Converts a list of log entries to and from UTF-8 bytes holding a JSON array with one flat object
 * per entry, keyed by property name. The action is stored by its enum name so that decode can map
 * it back with valueOf. Optional fields that are null are dropped by put and come back as null on
 * decode.
 */
package se.alvolix.notificationlog.data

import org.json.JSONArray
import org.json.JSONObject
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry

object NotificationLogEntryJson {
    public fun encode(entries: List<NotificationLogEntry>): ByteArray {
        val array = JSONArray()
        entries.forEach { entry ->
            val payload =
                JSONObject()
                    .put("id", entry.id)
                    .put("recordedAtEpochMillis", entry.recordedAtEpochMillis)
                    .put("eventTimeZoneId", entry.eventTimeZoneId)
                    .put("packageName", entry.packageName)
                    .put("appName", entry.appName)
                    .put("action", entry.action.name)
                    .put("contents", entry.contents)
                    .put("previousContents", entry.previousContents)
                    .put("imageId", entry.imageId)
            array.put(payload)
        }
        // The array text is encoded as UTF-8, which matches decodeToString in decode.
        return array.toString().encodeToByteArray()
    }

    public fun decode(serialized: ByteArray): List<NotificationLogEntry> {
        // This throws JSONException if the bytes are not a JSON array, or if an element is not an
        // object or lacks a required key; an unknown action name makes valueOf throw
        // IllegalArgumentException.
        val array = JSONArray(serialized.decodeToString())
        return (0 until array.length()).map { index ->
            val payload = array.getJSONObject(index)
            NotificationLogEntry(
                id = payload.getString("id"),
                recordedAtEpochMillis = payload.getLong("recordedAtEpochMillis"),
                eventTimeZoneId = payload.optString("eventTimeZoneId").takeIf { it.isNotEmpty() },
                packageName = payload.getString("packageName"),
                appName = payload.getString("appName"),
                action = NotificationAction.valueOf(payload.getString("action")),
                contents = if (payload.isNull("contents")) null else payload.getString("contents"),
                previousContents = payload.optString("previousContents").takeIf { it.isNotEmpty() },
                imageId = payload.optString("imageId").takeIf { it.isNotEmpty() },
            )
        }
    }
}
