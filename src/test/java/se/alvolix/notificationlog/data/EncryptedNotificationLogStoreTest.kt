/*
 * Checks the encrypted log store against the app's real files directory: entries appended through
 * one instance are read back through another in pages, newest first, and the log file holds no
 * readable text. Deleting, clearing, orphan cleanup and the byte limits saved through
 * StorageLimitsStore are checked for how they treat entries and the images kept in
 * EncryptedImageStore. Each entry's time is 1000 plus its index, so the order of pages and the
 * place of a cursor can be read off the indexes.
 */
package se.alvolix.notificationlog.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.alvolix.notificationlog.awaitStartupCleanup
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.StorageLimits
import se.alvolix.notificationlog.settings.StorageLimitsStore

@RunWith(RobolectricTestRunner::class)
class EncryptedNotificationLogStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val images = EncryptedImageStore(context)

    /**
     * The index sets recordedAtEpochMillis to 1000 + index, so the tests recover the index by
     * subtracting 1000.
     */
    private fun entry(index: Int, imageId: String? = null) = NotificationLogEntry(
        recordedAtEpochMillis = 1_000L + index,
        packageName = "com.example.app",
        appName = "Example",
        action = NotificationAction.APPEARED,
        contents = "Notification $index",
        imageId = imageId,
    )

    @Before
    fun waitForStartupCleanup() = awaitStartupCleanup()

    /**
     * Stores a 1024-byte image of sevens under a random id and returns the id; until an entry
     * holding that id is appended, the image is an orphan.
     */
    private fun storedImage(): String = UUID.randomUUID().toString().also { images.save(it, ByteArray(1024) { 7 }) }

    @Test
    fun readsEntriesBackInPagesNewestFirst() {
        EncryptedNotificationLogStore(context).apply { (1..170).forEach { append(entry(it)) } }

        // A new store, as after a restart, reads what the old one wrote.
        val store = EncryptedNotificationLogStore(context)
        val first = store.readNewest(null, 80)
        val second = store.readNewest(first.nextCursor, 80)
        val last = store.readNewest(second.nextCursor, 80)
        // With pages of 80, the 170 entries split into 170 to 91, 90 to 11 and a last page of only
        // 10 to 1.
        assertEquals((170 downTo 91).map { "Notification $it" }, first.entries.map { it.contents })
        assertEquals((90 downTo 11).map { "Notification $it" }, second.entries.map { it.contents })
        assertEquals((10 downTo 1).map { "Notification $it" }, last.entries.map { it.contents })
        // The last page reaches the oldest entry, so there is no cursor for a further page.
        assertNull(last.nextCursor)
        // The log file is read as text and still never contains "Notification", so entry contents
        // aren't written in plain form.
        assertFalse(File(context.filesDir, "notification-log.bin").readText().contains("Notification"))
    }

    @Test
    fun cursorKeepsItsPlaceWhenNewerEntriesArriveOrItsEntryIsDeleted() {
        val store = EncryptedNotificationLogStore(context)
        (1..10).forEach { store.append(entry(it)) }
        // The first page is entries 10 to 7. Entry 11, appended after it, must not shift the next
        // page, which is 6 to 3.
        val first = store.readNewest(null, 4)
        store.append(entry(11))
        assertEquals(listOf(6, 5, 4, 3), store.readNewest(first.nextCursor, 4).entries.map { (it.recordedAtEpochMillis - 1_000).toInt() })

        // The cursor's own entry (the oldest read) is gone: its time still places the next page.
        store.delete(first.entries.last().id)
        assertEquals(listOf(6, 5, 4, 3), store.readNewest(first.nextCursor, 4).entries.map { (it.recordedAtEpochMillis - 1_000).toInt() })
    }

    @Test
    fun deleteRemovesTheEntryAndItsImageOnly() {
        val store = EncryptedNotificationLogStore(context)
        val kept = entry(1, storedImage())
        val deleted = entry(2, storedImage())
        store.append(kept)
        store.append(deleted)

        store.delete(deleted.id)
        // An unknown id changes nothing and doesn't throw.
        store.delete("no-such-entry")

        assertEquals(listOf(kept), store.readAll())
        assertFalse(images.exists(deleted.imageId!!))
        // The kept entry's image still reads back byte for byte.
        assertArrayEquals(ByteArray(1024) { 7 }, images.read(kept.imageId!!))
    }

    @Test
    fun clearRemovesEveryEntryAndImage() {
        val store = EncryptedNotificationLogStore(context)
        val withImage = entry(1, storedImage())
        store.append(withImage)
        // This image belongs to no entry; clear still removes it.
        val orphan = storedImage()

        store.clear()

        assertEquals(emptyList<NotificationLogEntry>(), store.readAll())
        // An empty store gives a page without a cursor.
        assertNull(store.readNewest(null, 80).nextCursor)
        assertFalse(images.exists(withImage.imageId!!))
        assertFalse(images.exists(orphan))
    }

    @Test
    fun removeOrphanedImagesKeepsTheImagesOfEntries() {
        val store = EncryptedNotificationLogStore(context)
        val withImage = entry(1, storedImage())
        store.append(withImage)
        val orphan = storedImage()

        // Deletes every image that no stored entry refers to.
        store.removeOrphanedImages()

        assertTrue(images.exists(withImage.imageId!!))
        assertFalse(images.exists(orphan))
    }

    @Test
    fun logLimitDropsTheOldestEntriesWithTheirImages() {
        val store = EncryptedNotificationLogStore(context)
        val oldest = entry(1, storedImage())
        store.append(oldest)
        (2..30).forEach { store.append(entry(it)) }
        val logFile = File(context.filesDir, "notification-log.bin")
        // The limit is half the file size after 30 entries, so the next append must trim.
        val limit = logFile.length() / 2
        StorageLimitsStore(context).save(StorageLimits(logBytes = limit))

        // The append keeps the newest entry and drops from the oldest end until the file fits; the
        // test accepts 10 to 20 entries left of 31. The oldest entry's image goes with it.
        store.append(entry(31))

        val entries = store.readAll()
        assertTrue(logFile.length() <= limit)
        assertEquals(31L, entries.last().recordedAtEpochMillis - 1_000)
        assertTrue(entries.size in 10..20)
        assertFalse(oldest in entries)
        assertFalse(images.exists(oldest.imageId!!))
    }

    @Test
    fun imageLimitDropsTheOldestImagesAndKeepsTheirEntries() {
        val store = EncryptedNotificationLogStore(context)
        val withImages = (1..3).map { entry(it, storedImage()) }
        // The limit is measured on the image file as stored on disk, so it allows exactly two such
        // files.
        val imageFileBytes = File(context.filesDir, "notification-images/${withImages[0].imageId}.bin").length()
        StorageLimitsStore(context).save(StorageLimits(imageBytes = imageFileBytes * 2))

        // The third image goes over the limit, so the oldest image is dropped while its entry
        // stays, still holding its imageId.
        withImages.forEach(store::append)

        assertEquals(withImages, store.readAll())
        assertEquals(listOf(false, true, true), withImages.map { images.exists(it.imageId!!) })
    }
}
