/*
 * Checks the notification listener service under Robolectric, driving its callbacks directly with
 * fake notifications and reading the resulting log back through awaitEntries. The settings stores
 * (logging rules, app filter, per-app overrides, capture settings) are shared with the service
 * through app storage, so saving one between posts changes how the later posts are handled.
 * Logging is awaited rather than immediate, so entriesSoFar posts a marker notification under
 * permissive settings and waits for it, which also waits for everything posted before it. The
 * marker entries are then filtered out. Every test first waits for the startup cleanup so that it
 * can't remove settings the test has just saved.
 */
package se.alvolix.notificationlog.capture

import android.app.Notification
import android.graphics.Bitmap
import android.service.notification.NotificationListenerService
import java.util.TimeZone
import org.junit.Assert.assertEquals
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
import se.alvolix.notificationlog.awaitEntries
import se.alvolix.notificationlog.awaitStartupCleanup
import se.alvolix.notificationlog.data.EncryptedImageStore
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.AppFilterSettings
import se.alvolix.notificationlog.settings.AppFilterSettingsStore
import se.alvolix.notificationlog.settings.AppRuleMode
import se.alvolix.notificationlog.settings.CaptureSettingsStore
import se.alvolix.notificationlog.settings.LoggingRule
import se.alvolix.notificationlog.settings.LoggingRuleStore
import se.alvolix.notificationlog.settings.LoggingType
import se.alvolix.notificationlog.settings.PerAppEventSettingsStore
import se.alvolix.notificationlog.statusBarNotification

@RunWith(RobolectricTestRunner::class)
class NotificationCaptureServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The service is created and bound, so tests can call onNotificationPosted,
     * onNotificationRemoved and onListenerConnected on it as the system would.
     */
    private val service = Robolectric.buildService(NotificationCaptureService::class.java).create().bind().get()
    private val rules = LoggingRuleStore(context)
    /**
     * Counts the markers posted so far, so each marker has its own contents and id and
     * awaitEntries waits for the newest one, not an earlier one.
     */
    private var markers = 0

    /**
     * Builds the notification with the shared helper, hands it to the service, and returns it so
     * the test can later pass the same notification to onNotificationRemoved.
     */
    private fun post(packageName: String, id: Int, title: String?, text: String? = null, flags: Int = 0, picture: Bitmap? = null) =
        statusBarNotification(context, packageName, id, title, text, flags, picture).also(service::onNotificationPosted)

    /** The start's cleanup drops per-app settings of apps that aren't installed, as these aren't. */
    @Before
    fun waitForStartupCleanup() = awaitStartupCleanup()

    /** Posts a notification that is always logged and waits for it, so that all before it are done. */
    private fun entriesSoFar(): List<NotificationLogEntry> {
        // Resets APPEARING and the app filter to their defaults so the marker is logged even when
        // the test disabled appearing or whitelisted other apps; these defaults then also hold for
        // any posts the test makes afterwards.
        rules.save(LoggingType.APPEARING, LoggingRule())
        AppFilterSettingsStore(context).save(AppFilterSettings())
        val marker = "Marker ${markers++}"
        // The id is 1000 plus the already incremented counter, so the first marker is "Marker 0"
        // with id 1001, clear of the small ids the tests use.
        post(MARKER_APP, 1000 + markers, marker)
        // Markers from every call are dropped, so a second call in one test returns all of that
        // test's real entries so far, the earlier ones included.
        return awaitEntries(context) { entries -> entries.any { it.contents == marker } }
            .filter { it.packageName != MARKER_APP }
    }

    @Test
    fun logsActiveAppearedEditedAndRemovedNotifications() {
        // The notification is active before the listener connects, so connecting logs it as
        // ALREADY_ACTIVE rather than APPEARED.
        shadowOf(service).addActiveNotification(statusBarNotification(context, "com.example.active", 1, "Anna", "Hi"))
        service.onListenerConnected()
        // Checked without waiting, so the app is recorded in SeenApps by the time
        // onListenerConnected returns.
        assertTrue("com.example.active" in SeenApps.snapshot())
        val posted = post("com.example.chat", 2, "Ben", "Lunch?")
        // The same package and id posted again counts as an edit of the first post.
        post("com.example.chat", 2, "Ben", "Lunch at noon?")
        // REASON_CANCEL maps to USER_DISMISSED, and the removal records the edited text, not the
        // first one.
        service.onNotificationRemoved(posted, null, NotificationListenerService.REASON_CANCEL)

        // Contents are the title and the text joined by a newline.
        val entries = awaitEntries(context, 4)
        assertEquals(
            listOf(
                NotificationAction.ALREADY_ACTIVE to "Anna\nHi",
                NotificationAction.APPEARED to "Ben\nLunch?",
                NotificationAction.EDITED to "Ben\nLunch at noon?",
                NotificationAction.USER_DISMISSED to "Ben\nLunch at noon?",
            ),
            entries.map { it.action to it.contents },
        )
        assertEquals("Ben\nLunch?", entries[2].previousContents)
        // The example packages aren't installed, and the expected appName is simply the package
        // name.
        assertTrue(entries.all { it.appName == it.packageName && it.eventTimeZoneId == TimeZone.getDefault().id })
        assertTrue("com.example.chat" in SeenApps.snapshot())
    }

    @Test
    fun globalRulesApplyUnlessTheAppOverridesThem() {
        // APPEARING is off globally, while the per-app override turns it back on for one package
        // only.
        rules.save(LoggingType.APPEARING, LoggingRule(enabled = false))
        PerAppEventSettingsStore(context).setEnabled("com.example.override", LoggingType.APPEARING, true)
        post("com.example.global", 1, "Not logged")
        post("com.example.override", 1, "Logged")
        // The override holds APPEARING only, so its removals aren't logged although the rule is on.
        val removed = post("com.example.override", 2, "Removed quietly")
        service.onNotificationRemoved(removed, null, NotificationListenerService.REASON_CANCEL)

        // "Removed quietly" appears once, for its posting. A logged removal would have added a
        // second entry with the same contents.
        assertEquals(listOf("Logged", "Removed quietly"), entriesSoFar().map { it.contents })
    }

    @Test
    fun appFilterBlacklistsOrWhitelistsTheSelectedApps() {
        val filter = AppFilterSettingsStore(context)
        filter.save(AppFilterSettings(mode = AppRuleMode.BLACKLIST, selectedPackages = setOf("com.example.a")))
        post("com.example.a", 1, "Blacklisted")
        post("com.example.b", 1, "Not blacklisted")
        // The same selection under the other mode inverts the outcome: "com.example.a" is dropped
        // while blacklisted and is the only app kept while whitelisted.
        filter.save(AppFilterSettings(mode = AppRuleMode.WHITELIST, selectedPackages = setOf("com.example.a")))
        post("com.example.a", 2, "Whitelisted")
        post("com.example.b", 2, "Not whitelisted")

        assertEquals(listOf("Not blacklisted", "Whitelisted"), entriesSoFar().map { it.contents })
    }

    @Test
    fun groupSummariesAreLoggedOnlyWhenTheSettingIsOn() {
        // With logGroupSummaries at its default, neither the summary's posting nor the child's
        // removal caused by the summary is logged, only the child's appearance.
        val summary = post("com.example.mail", 1, "3 new messages", flags = Notification.FLAG_GROUP_SUMMARY)
        val child = post("com.example.mail", 2, "Invoice")
        service.onNotificationRemoved(child, null, NotificationListenerService.REASON_GROUP_SUMMARY_CANCELED)
        assertEquals(listOf("Invoice"), entriesSoFar().map { it.contents })

        CaptureSettingsStore(context).logGroupSummaries = true
        // The summary was posted while the setting was off, yet its removal is logged once the
        // setting is on.
        service.onNotificationRemoved(summary, null, NotificationListenerService.REASON_CANCEL)
        assertEquals(
            listOf(NotificationAction.APPEARED to "Invoice", NotificationAction.USER_DISMISSED to "3 new messages"),
            entriesSoFar().map { it.action to it.contents },
        )
    }

    @Test
    fun editsThatChangeNothingOrOnlyUpdateARoutineNotificationAreSkipped() {
        // The repost is identical, so it gives no EDITED entry.
        post("com.example.chat", 1, "Anna", "Hi")
        post("com.example.chat", 1, "Anna", "Hi")
        // Ongoing notifications whose title changes count as routine updates, so the default EDITS
        // rule skips "Song two".
        post("com.example.music", 1, "Song one", flags = Notification.FLAG_ONGOING_EVENT)
        post("com.example.music", 1, "Song two", flags = Notification.FLAG_ONGOING_EVENT)
        assertEquals(listOf(NotificationAction.APPEARED, NotificationAction.APPEARED), entriesSoFar().map { it.action })

        rules.save(LoggingType.EDITS, LoggingRule(ignoreRoutineUpdates = false))
        post("com.example.music", 1, "Song three", flags = Notification.FLAG_ONGOING_EVENT)
        // The previous contents are "Song two", not "Song one": the skipped edit still became the
        // state that the next edit is compared against.
        assertEquals("Song two", entriesSoFar().last().previousContents)
    }

    @Test
    fun removalReasonsMapOntoActions() {
        CaptureSettingsStore(context).logGroupSummaries = true
        // That is 24 reasons: each of 1 to 23, plus 99, which the expected list maps to
        // OTHER_REMOVAL. Each reason is also used as the notification id, so the posts don't edit
        // each other.
        val reasons = (1..23) + 99
        reasons.forEach { reason ->
            service.onNotificationRemoved(post("com.example.app", reason, "Removed $reason"), null, reason)
        }
        // The service logs 48 entries, an APPEARED and a removal for each reason. The removals
        // keep the order of the reasons; group-summary removals are included because
        // logGroupSummaries is on.
        val removals = awaitEntries(context, reasons.size * 2).filter { it.action != NotificationAction.APPEARED }
        assertEquals(
            listOf(
                NotificationAction.USER_CLICKED, NotificationAction.USER_DISMISSED, NotificationAction.USER_DISMISSED_ALL,
                NotificationAction.SYSTEM_ERROR, NotificationAction.PACKAGE_CHANGED, NotificationAction.USER_STOPPED,
                NotificationAction.PACKAGE_BANNED, NotificationAction.APP_CANCELLED, NotificationAction.APP_CANCELLED_ALL,
                NotificationAction.LISTENER_DISMISSED, NotificationAction.LISTENER_DISMISSED_ALL,
                NotificationAction.GROUP_SUMMARY_CANCELLED, NotificationAction.GROUP_OPTIMIZED,
                NotificationAction.PACKAGE_SUSPENDED, NotificationAction.PROFILE_TURNED_OFF, NotificationAction.UNAUTOBUNDLED,
                NotificationAction.CHANNEL_BANNED, NotificationAction.SNOOZED, NotificationAction.TIMED_OUT,
                NotificationAction.CHANNEL_REMOVED, NotificationAction.CLEAR_DATA, NotificationAction.ASSISTANT_CANCELLED,
                NotificationAction.LOCKDOWN, NotificationAction.OTHER_REMOVAL,
            ),
            removals.map { it.action },
        )
    }

    @Test
    fun contentTypesDecideWhetherTextAndPictureAreKept() {
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        post("com.example.photos", 1, "Holiday", "Look at this", picture = picture)
        // With text off, the second entry keeps only the "[image]" placeholder, and its picture is
        // still stored.
        rules.save(LoggingType.TEXT_CONTENT, LoggingRule(enabled = false))
        post("com.example.photos", 2, "Hidden text", picture = picture)
        // With image content also off, the third entry has no contents and no imageId at all.
        rules.save(LoggingType.IMAGE_CONTENT, LoggingRule(enabled = false))
        post("com.example.photos", 3, "Hidden text, no picture", picture = picture)

        val entries = entriesSoFar()
        assertEquals(listOf("Holiday\nLook at this\n[image]", "[image]", null), entries.map { it.contents })
        // Pictures are saved apart from the entry, in EncryptedImageStore, under the entry's
        // imageId.
        assertNotNull(EncryptedImageStore(context).read(entries[0].imageId!!))
        assertNotNull(EncryptedImageStore(context).read(entries[1].imageId!!))
        assertNull(entries[2].imageId)
    }

    private companion object {
        /**
         * Marker entries come from this package alone, which is how entriesSoFar filters them out.
         */
        const val MARKER_APP = "com.example.marker"
    }
}
