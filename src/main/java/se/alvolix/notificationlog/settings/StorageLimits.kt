/*
 * Defaults are 5,242,880 bytes for logs and 104,857,600 for images.
 */
package se.alvolix.notificationlog.settings

data class StorageLimits(
    val logBytes: Long = 5 * StorageLimitsStore.MEBIBYTE,
    val imageBytes: Long = 100 * StorageLimitsStore.MEBIBYTE
)
