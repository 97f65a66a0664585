/*
 * Reads and writes both byte limits in a private preferences file, falling back to StorageLimits
 * defaults for missing keys.
 */
package se.alvolix.notificationlog.settings

import android.content.Context
import androidx.core.content.edit

class StorageLimitsStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun load(): StorageLimits {
        val defaults = StorageLimits()
        return StorageLimits(
            logBytes = preferences.getLong(LOG_BYTES, defaults.logBytes),
            imageBytes = preferences.getLong(IMAGE_BYTES, defaults.imageBytes)
        )
    }

    /**
     * Stores values as given without range checks, and, unlike the rule stores, leaves the
     * listener component untouched.
     */
    fun save(limits: StorageLimits) {
        preferences.edit {
            putLong(LOG_BYTES, limits.logBytes)
            putLong(IMAGE_BYTES, limits.imageBytes)
        }
    }

    companion object {
        const val MEBIBYTE = 1024L * 1024L
        const val FILE_NAME = "storage-limits"
        const val LOG_BYTES = "log_bytes"
        const val IMAGE_BYTES = "image_bytes"
    }
}
