package se.alvolix.notificationlog.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.StorageLimitsStore

/**
 * The whole log as one encrypted file, oldest entry first, within the storage limits. Every
 * change rewrites the file atomically, in the layout of EncryptedImageStore's images.
 */
class EncryptedNotificationLogStore(context: Context) {
    private val appContext = context.applicationContext
    private val file = AtomicFile(File(appContext.filesDir, "notification-log.bin"))
    private val imageStore = EncryptedImageStore(appContext)

    /** Where EncryptedImageStore keeps each image, as "<id>.bin". */
    private val imageDirectory = File(appContext.filesDir, "notification-images")
    private val cipher = AesGcmCipher(LogEncryptionKeyProvider().getOrCreate())

    /** Up to [limit] entries older than [cursor] (the newest ones without it), newest first. */
    fun readNewest(cursor: NewestLogCursor?, limit: Int): NotificationLogPage = synchronized(LOCK) {
        val entries = readAll()
        // A cursor whose entry was deleted meanwhile falls back to its time.
        val end = if (cursor == null) {
            entries.size
        } else {
            entries.indexOfFirst { it.id == cursor.entryId }.takeIf { it >= 0 }
                ?: entries.count { it.recordedAtEpochMillis < cursor.recordedAtEpochMillis }
        }
        val start = (end - limit).coerceAtLeast(0)
        val nextCursor = entries.getOrNull(start)?.takeIf { start > 0 }?.let {
            NewestLogCursor(it.id, it.recordedAtEpochMillis)
        }
        NotificationLogPage(entries.subList(start, end).reversed(), nextCursor)
    }

    /** Adds [entry], then drops the oldest entries and images past the storage limits. */
    fun append(entry: NotificationLogEntry): Unit = synchronized(LOCK) {
        val limits = StorageLimitsStore(appContext).load()
        val entries = readAll() + entry
        // The file holds a length byte, the IV and the 16-byte tag beside the encoded entries; each
        // entry takes its object and one comma of the encoded array.
        val encoded = NotificationLogEntryJson.encode(entries)
        var size = encoded.size + FILE_OVERHEAD_BYTES
        var dropped = 0
        while (dropped < entries.size && size > limits.logBytes) {
            size -= NotificationLogEntryJson.encode(listOf(entries[dropped])).size - 1
            dropped++
        }
        val kept = entries.drop(dropped)
        // Within the limit, the entries already encoded for measuring are what gets written.
        write(if (dropped == 0) encoded else NotificationLogEntryJson.encode(kept))
        entries.take(dropped).forEach { it.imageId?.let(imageStore::delete) }

        var imageBytes = kept.sumOf { imageFile(it)?.length() ?: 0L }
        for (oldest in kept) {
            if (imageBytes <= limits.imageBytes) break
            val image = imageFile(oldest) ?: continue
            imageBytes -= image.length()
            imageStore.delete(oldest.imageId!!)
        }
    }

    /** Removes the entry [entryId] and its image; an unknown id changes nothing. */
    fun delete(entryId: String): Unit = synchronized(LOCK) {
        val entries = readAll()
        val entry = entries.firstOrNull { it.id == entryId } ?: return
        write(NotificationLogEntryJson.encode(entries - entry))
        entry.imageId?.let(imageStore::delete)
    }

    fun clear(): Unit = synchronized(LOCK) {
        file.delete()
        imageDirectory.listFiles()?.forEach(File::delete)
    }

    /** Every entry, oldest first. */
    fun readAll(): List<NotificationLogEntry> = synchronized(LOCK) {
        if (!file.baseFile.exists()) return emptyList()
        val bytes = file.readFully()
        val initializationVectorLength = bytes[0].toInt() and 0xff
        val plainText = cipher.decrypt(
            EncryptedPayload(
                initializationVector = bytes.copyOfRange(1, 1 + initializationVectorLength),
                cipherText = bytes.copyOfRange(1 + initializationVectorLength, bytes.size),
            ),
        )
        NotificationLogEntryJson.decode(plainText)
    }

    fun removeOrphanedImages(): Unit = synchronized(LOCK) {
        val referenced = readAll().mapNotNull { it.imageId }.toSet()
        imageDirectory.listFiles()
            ?.filter { it.name.endsWith(".bin") && it.name.removeSuffix(".bin") !in referenced }
            ?.forEach(File::delete)
    }

    private fun imageFile(entry: NotificationLogEntry): File? =
        entry.imageId?.let { File(imageDirectory, "$it.bin") }?.takeIf(File::isFile)

    private fun write(encodedEntries: ByteArray) = file.writeEncrypted(cipher.encrypt(encodedEntries))

    internal companion object {
        private const val FILE_OVERHEAD_BYTES = 1 + 12 + 16

        /**
         * One lock for every store of the process: the capture service and the pages share the
         * file. A writer holds it from saving an image to appending its entry, so that
         * removeOrphanedImages never finds the image without the entry.
         */
        val LOCK = Any()
    }
}
