/*
 * Robolectric tests for the Settings page. Before each test, a picture and two log entries are
 * written to the encrypted stores, one entry referring to that picture, and the page is opened.
 * Every test therefore starts from a known log. The tests click the page's buttons and answer its
 * dialogs through ShadowDialog, then check stores, window flags or started intents. Export is
 * answered through ShadowActivity: the CREATE_DOCUMENT request is captured and given a file URI in
 * the cache directory, and the written file is read back.
 */
package se.alvolix.notificationlog

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.alvolix.notificationlog.data.EncryptedImageStore
import se.alvolix.notificationlog.data.EncryptedNotificationLogStore
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.AppLockStore
import se.alvolix.notificationlog.settings.StorageLimits
import se.alvolix.notificationlog.settings.StorageLimitsStore

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A fresh id per test, so the stored picture cannot clash with one left by another test.
     */
    private val pictureId = UUID.randomUUID().toString()

    @Before
    fun openSettingsWithALog() {
        // Runs first because the picture below is saved before any entry refers to it.
        awaitStartupCleanup()
        EncryptedImageStore(activity).save(pictureId, byteArrayOf(1, 2, 3))
        EncryptedNotificationLogStore(activity).apply {
            append(entry("Anna", "Lunch at noon?"))
            append(entry("Photos", "Holiday\n[image]", pictureId))
        }
        activity.openPage(R.id.nav_settings)
    }

    /**
     * Builds an APPEARED entry at epoch 0 in UTC, with the package derived from the app name, e.g.
     * "Photos" gives "com.example.photos".
     */
    private fun entry(appName: String, contents: String, imageId: String? = null) = NotificationLogEntry(
        recordedAtEpochMillis = 0,
        eventTimeZoneId = "UTC",
        packageName = "com.example.${appName.lowercase()}",
        appName = appName,
        action = NotificationAction.APPEARED,
        contents = contents,
        imageId = imageId,
    )

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun latestAlertDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun lockSwitchTurnsTheAppLockOn() {
        activity.findViewById<SwitchMaterial>(R.id.app_lock).performClick()
        assertTrue(AppLockStore(activity).enabled)
        // Turning the lock on also sets FLAG_SECURE on the activity window straight away.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun notificationAccessOpensTheSystemScreen() {
        click(R.id.notification_access)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun storageLimitsAreShownAndSaved() {
        val logLimit = activity.findViewById<EditText>(R.id.log_limit_mib)
        val imageLimit = activity.findViewById<EditText>(R.id.image_limit_mib)
        // The fields show MiB while StorageLimits holds bytes, e.g. 7 MiB is stored as 7 * 1024 *
        // 1024 = 7340032.
        assertEquals(listOf("5", "100"), listOf(logLimit.text.toString(), imageLimit.text.toString()))
        logLimit.setText("7")
        imageLimit.setText("50")
        click(R.id.save_storage_limits)
        assertEquals(StorageLimits(7 * 1024 * 1024, 50 * 1024 * 1024), StorageLimitsStore(activity).load())
    }

    @Test
    fun emptyOrNonNumericLimitsAreRefused() {
        val logLimit = activity.findViewById<EditText>(R.id.log_limit_mib)
        val imageLimit = activity.findViewById<EditText>(R.id.image_limit_mib)
        logLimit.setText("")
        imageLimit.setText("lots")
        click(R.id.save_storage_limits)
        // Both fields get an error in the same attempt, and nothing is saved: the store still
        // equals the default StorageLimits().
        assertNotNull(logLimit.error)
        assertNotNull(imageLimit.error)
        assertEquals(StorageLimits(), StorageLimitsStore(activity).load())
    }

    @Test
    fun exportWritesTheLogInEachFormatToThePickedDocument() {
        // One expected snippet per export format, indexed by the format's position in the picker
        // dialog: a quoted CSV header, padded plain-text columns, and HTML with the picture
        // inlined as Base64 of the bytes stored in setup.
        val expected = listOf(
            "\"timestamp\",\"app name\",\"action\",\"contents\"",
            "Anna      appeared  Lunch at noon?",
            "<td>Holiday\n<img src=\"data:image/png;base64,AQID\" alt=\"[image]\"></td>",
        )
        expected.forEachIndexed { format, text ->
            click(R.id.export_logs)
            // Picks the format at the same index as its snippet.
            latestAlertDialog().listView.performItemClick(null, format, format.toLong())
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            val document = File(activity.cacheDir, "export-$format")
            // Answers the request as the system picker would, with a file URI for the page to
            // write to.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
            // The file is written off the main thread, so the test polls until it has content.
            waitUntil { document.exists() && document.length() > 0 }
            val written = document.readText()
            // Each format must also hold the other entry's text, not only the part checked here.
            assertTrue(written, written.contains(text))
            assertTrue(written, written.contains("Lunch at noon?"))
        }
    }

    @Test
    fun clearLogsEmptiesTheLogAfterConfirming() {
        click(R.id.clear_logs)
        // The negative button cancels, and both entries remain.
        latestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(2, EncryptedNotificationLogStore(activity).readAll().size)

        click(R.id.clear_logs)
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clearing runs asynchronously; once the log is empty, the photo entry's picture must be
        // gone as well.
        waitUntil { EncryptedNotificationLogStore(activity).readAll().isEmpty() }
        assertFalse(EncryptedImageStore(activity).exists(pictureId))
    }
}
