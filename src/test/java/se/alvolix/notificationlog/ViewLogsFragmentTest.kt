/*
 * Robolectric tests for the View logs page, the page MainActivity opens on. Before each test,
 * three entries are appended, one referring to an 8×8 PNG in EncryptedImageStore. launch then
 * waits until the adapter holds the expected number of rows. Rows are found through recursive
 * searches by text or content description, and they are acted on through clicks, long clicks, menu
 * items and ShadowDialog. The tests cover deleting a row, the app filter dialog, the image viewer,
 * paging, the empty-state messages and the Log display settings.
 */
package se.alvolix.notificationlog

import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import se.alvolix.notificationlog.capture.NotificationCaptureService
import se.alvolix.notificationlog.data.EncryptedImageStore
import se.alvolix.notificationlog.data.EncryptedNotificationLogStore
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.DisplayEvent
import se.alvolix.notificationlog.settings.LogAppFilterStore
import se.alvolix.notificationlog.settings.LogField
import se.alvolix.notificationlog.settings.LogViewSettings
import se.alvolix.notificationlog.settings.LogViewSettingsStore

/** Native graphics, so that a stored picture decodes as on a phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewLogsFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shared by setup and by the delete test, which checks that the picture is removed.
     */
    private val images = EncryptedImageStore(context)
    private val pictureId = UUID.randomUUID().toString()

    /**
     * Each entry takes the current time, so later appends are newer; the paging tests rely on the
     * newest entries coming first.
     */
    private fun entry(packageName: String, appName: String, contents: String, imageId: String? = null) =
        NotificationLogEntry(
            recordedAtEpochMillis = System.currentTimeMillis(),
            packageName = packageName,
            appName = appName,
            action = NotificationAction.APPEARED,
            contents = contents,
            imageId = imageId,
        )

    /**
     * Appended in this order, so Zebra is the oldest entry of the setup log.
     */
    private val entries = listOf(
        entry("com.example.zebra", "Zebra", "Stripes"),
        entry("com.example.photos", "Photos", "Holiday\n[image]", pictureId),
        entry("com.example.apple", "Apple", "Crunch"),
    )

    @Before
    fun storeEntries() {
        awaitStartupCleanup()
        // Real PNG bytes, so the viewer can decode them under native graphics.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        images.save(pictureId, png.toByteArray())
        val store = EncryptedNotificationLogStore(context)
        entries.forEach(store::append)
    }

    /**
     * Starts a fresh MainActivity and waits until the adapter holds exactly rows items with at
     * least one attached; the default of 3 is the setup log.
     */
    private fun launch(rows: Int = 3): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.log_list)
        waitUntil { list.adapter!!.itemCount == rows && list.childCount > 0 }
        return activity to list
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; within a RecyclerView it
     * finds only attached rows.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * Reports which setup contents are on screen, always in this fixed order rather than the
     * list's order.
     */
    private fun visibleContents(list: RecyclerView) =
        listOf("Stripes", "Holiday\n[image]", "Crunch").filter { list.find(it) != null }

    private fun latestAlertDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun confirmedDeleteRemovesTheRowAndItsImage() {
        // The long click goes to the parent of the matching text, which asks for deletion through
        // a dialog.
        val (_, list) = launch()
        (list.find("Holiday\n[image]")!!.parent as View).performLongClick()
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Stripes", "Crunch"), visibleContents(list))
        // Sorted, because only which entries remain is checked, not the store's read order.
        assertEquals(listOf("Apple", "Zebra"), EncryptedNotificationLogStore(context).readAll().map { it.appName }.sorted())
        assertFalse(images.exists(pictureId))
    }

    @Test
    fun filterDialogListsTheLoggedAppsSortedAndFiltersTheRows() {
        val (activity, list) = launch()
        // Menu item 1 opens the app filter dialog, which shows only after the looper runs.
        shadowOf(activity).clickMenuItem(1)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = latestAlertDialog()
        val adapter = dialog.listView.adapter
        // Each app appears once as "name\npackage", sorted by name regardless of the order it was
        // logged in.
        assertEquals(
            listOf("Apple\ncom.example.apple", "Photos\ncom.example.photos", "Zebra\ncom.example.zebra"),
            (0 until adapter.count).map { adapter.getItem(it).toString() },
        )

        // Checks position 2, Zebra, and applies, so only Zebra's row remains.
        dialog.listView.performItemClick(null, 2, 2)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Stripes"), visibleContents(list))

        shadowOf(activity).clickMenuItem(1)
        // Waits for a new dialog instance, since the earlier one stays the latest until another is
        // shown.
        waitUntil { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog()?.isShowing == true }
        // The neutral button clears the filter, and all three rows return.
        latestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { list.adapter!!.itemCount == 3 }
    }

    @Test
    fun tappingTheExpandedRowsPictureOpensTheViewer() {
        // A click on the row expands it, and the picture view is looked for only after that.
        val (activity, list) = launch()
        (list.find("Holiday\n[image]")!!.parent as View).performClick()
        var picture: ImageView? = null
        // The picture view appears asynchronously, so the search is repeated while the looper
        // idles.
        waitUntil {
            picture = list.findViewWithContentDescription("Notification image")
            picture != null
        }

        picture!!.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("image-viewer") != null }
        // The viewer is a dialog fragment found by its "image-viewer" tag.
        val viewer = activity.supportFragmentManager.findFragmentByTag("image-viewer") as ImageViewerDialogFragment
        assertTrue(viewer.dialog!!.isShowing)
        val shown = viewer.dialog!!.window!!.decorView.findViewWithContentDescription("Notification image")
        // The viewer decodes the stored PNG asynchronously, so the test waits for a drawable.
        waitUntil { shown?.drawable != null }
        assertNotNull(shown)
    }

    /**
     * Depth-first search for an ImageView whose content description equals description.
     */
    private fun View.findViewWithContentDescription(description: String): ImageView? = when {
        this is ImageView && contentDescription == description -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewWithContentDescription(description) }
        else -> null
    }

    @Test
    fun pagesLoadAsTheListReachesTheBottomAndWhileTheAppFilterHidesThemAll() {
        // 103 entries in all: 3 from setup plus these 100.
        val store = EncryptedNotificationLogStore(context)
        (1..100).forEach { store.append(entry("com.example.bulk", "Bulk", "Bulk $it")) }
        // The first page holds 80 rows, which is what launch waits for.
        val (_, list) = launch(80)
        // Scrolling to the last loaded row loads the next page, bringing the count to all 103.
        list.scrollToPosition(79)
        waitUntil { list.adapter!!.itemCount == 103 }

        // Only the oldest page holds the app picked in the filter: the list pages on by itself.
        LogAppFilterStore(context).save(listOf(LogAppFilterStore.App("Zebra", "com.example.zebra")))
        val (_, filtered) = launch(1)
        assertEquals(listOf("Stripes"), visibleContents(filtered))
    }

    @Test
    fun emptyListTellsWhyNothingShows() {
        // With the log empty and notification access not yet granted, the access message is shown.
        EncryptedNotificationLogStore(context).clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val empty = controller.get().findViewById<TextView>(R.id.empty_view)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("Notification access is disabled. Enable it in Settings.", empty.text.toString())

        shadowOf(context.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(context, NotificationCaptureService::class.java), true)
        // Pausing and resuming makes the page check access and reload.
        controller.pause().resume()
        waitUntil { empty.text.toString() == "No logs yet." }

        // With an entry present but every event hidden, the message points to Log display.
        EncryptedNotificationLogStore(context).append(entries[0])
        LogViewSettingsStore(context).save(LogViewSettings(visibleEvents = emptySet()))
        controller.pause().resume()
        waitUntil { empty.text.toString() == "No logs match the visible events set on Log display." }

        // Once an app filter is saved, its message is shown, even though the Zebra entry passes
        // the filter and is hidden only by the events setting.
        LogAppFilterStore(context).save(listOf(LogAppFilterStore.App("Zebra", "com.example.zebra")))
        controller.pause().resume()
        waitUntil { empty.text.toString() == "No logs match the app filter." }
    }

    @Test
    fun logDisplaySettingsHideEventsAndOrderFields() {
        val store = EncryptedNotificationLogStore(context)
        // The only entry shown below: a USER_DISMISSED copy of a Zebra entry, which the
        // DISAPPEARING event makes visible.
        store.append(entry("com.example.zebra", "Zebra", "Gone").copy(action = NotificationAction.USER_DISMISSED))
        // A whole newer page of hidden events: the list pages on by itself to the dismissal.
        (1..80).forEach { store.append(entry("com.example.bulk", "Bulk", "Bulk $it")) }
        // PACKAGE_NAME is in the order but not in the visible fields, so no row shows the package.
        LogViewSettingsStore(context).save(
            LogViewSettings(
                visibleFields = setOf(LogField.APP_NAME, LogField.ACTION, LogField.CONTENTS),
                order = listOf(LogField.ACTION, LogField.CONTENTS, LogField.TIMESTAMP, LogField.PACKAGE_NAME, LogField.APP_NAME),
                visibleEvents = setOf(DisplayEvent.DISAPPEARING),
            ),
        )
        // Of 84 entries (3 + 1 + 80) only the dismissal is visible, so launch waits for a single
        // row.
        val (_, list) = launch(1)
        assertNotNull(list.find("Gone"))
        assertNull(list.find("com.example.zebra"))
        // The metadata group holds just the visible fields other than contents, in the saved
        // order: ACTION before APP_NAME.
        val metadata = list.find("Zebra")!!.parent as ViewGroup
        assertEquals(listOf("User dismissed", "Zebra"), (0 until metadata.childCount).map { (metadata.getChildAt(it) as TextView).text.toString() })
    }
}
