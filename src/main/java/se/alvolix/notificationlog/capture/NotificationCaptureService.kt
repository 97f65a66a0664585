package se.alvolix.notificationlog.capture

import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.io.ByteArrayOutputStream
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import se.alvolix.notificationlog.data.EncryptedImageStore
import se.alvolix.notificationlog.data.EncryptedNotificationLogStore
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.AppFilterSettingsStore
import se.alvolix.notificationlog.settings.CaptureSettingsStore
import se.alvolix.notificationlog.settings.LoggingRuleStore
import se.alvolix.notificationlog.settings.LoggingType
import se.alvolix.notificationlog.settings.NotificationRuleEvaluator
import se.alvolix.notificationlog.settings.PerAppEventSettingsStore

/** Logs the notifications other apps post, edit and remove, as the user's rules allow. */
class NotificationCaptureService : NotificationListenerService() {
    /** The notifications showing now, by key, so a post under a known key is an edit. */
    private val showing = ConcurrentHashMap<String, NotificationSnapshot>()

    /** One thread keeps the entries in the order the notifications came. */
    private val storage = Executors.newSingleThreadExecutor()

    override fun onListenerConnected() {
        activeNotifications?.forEach { notification ->
            SeenApps.markSeen(notification.packageName)
            val snapshot = snapshot(notification)
            showing[snapshot.key] = snapshot
            log(notification, snapshot, LoggingType.APPEARING, NotificationAction.ALREADY_ACTIVE)
        }
    }

    override fun onNotificationPosted(notification: StatusBarNotification) {
        SeenApps.markSeen(notification.packageName)
        val current = snapshot(notification)
        val previous = showing.put(current.key, current)
        if (previous == null) {
            log(notification, current, LoggingType.APPEARING, NotificationAction.APPEARED)
            return
        }
        val ignoreRoutineUpdates = LoggingRuleStore(this).ruleFor(LoggingType.EDITS).ignoreRoutineUpdates
        if (!NotificationChangeClassifier.isMeaningfulEdit(previous, current) ||
            NotificationChangeClassifier.shouldIgnoreEdit(previous, current, ignoreRoutineUpdates)
        ) {
            return
        }
        log(notification, current, LoggingType.EDITS, NotificationAction.EDITED, previous.textContents)
    }

    override fun onNotificationRemoved(
        notification: StatusBarNotification,
        rankingMap: RankingMap?,
        reason: Int,
    ) {
        val snapshot = showing.remove(notification.key) ?: snapshot(notification)
        log(notification, snapshot, LoggingType.DISAPPEARING, removalAction(reason))
    }

    override fun onDestroy() {
        // Entries already handed over are still written.
        storage.shutdown()
        super.onDestroy()
    }

    private fun log(
        notification: StatusBarNotification,
        snapshot: NotificationSnapshot,
        type: LoggingType,
        action: NotificationAction,
        previousContents: String? = null,
    ) {
        val rules = LoggingRuleStore(this)
        val packageName = snapshot.packageName
        if (!PerAppEventSettingsStore(this).isEnabled(packageName, type, rules.ruleFor(type).enabled) ||
            !NotificationRuleEvaluator.allows(AppFilterSettingsStore(this).load(), packageName) ||
            !GroupSummaryPolicy.shouldLog(snapshot, action, CaptureSettingsStore(this).logGroupSummaries)
        ) {
            return
        }
        val keepText = rules.ruleFor(LoggingType.TEXT_CONTENT).enabled
        val picture = notification.notification.extras
            .getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)
            ?.takeIf { rules.ruleFor(LoggingType.IMAGE_CONTENT).enabled }
        val recordedAt = System.currentTimeMillis()
        val appName = appName(packageName)
        val appContext = applicationContext
        storage.execute {
            val pictureBytes = picture?.let(::pngBytes)
            synchronized(EncryptedNotificationLogStore.LOCK) {
                val imageId = pictureBytes?.let { savePicture(appContext, it) }
                EncryptedNotificationLogStore(appContext).append(
                    NotificationLogEntry(
                        recordedAtEpochMillis = recordedAt,
                        eventTimeZoneId = TimeZone.getDefault().id,
                        packageName = packageName,
                        appName = appName,
                        action = action,
                        // The picture stands below the text, and "[image]" marks its place.
                        contents = listOfNotNull(
                            snapshot.textContents.takeIf { keepText },
                            IMAGE_MARKER.takeIf { imageId != null },
                        ).joinToString("\n").ifEmpty { null },
                        previousContents = previousContents.takeIf { keepText },
                        imageId = imageId,
                    ),
                )
            }
        }
    }

    private fun pngBytes(picture: Bitmap): ByteArray =
        ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** A picture past EncryptedImageStore's size limit is left out, and the entry kept. */
    private fun savePicture(appContext: Context, bytes: ByteArray): String? {
        val id = UUID.randomUUID().toString()
        return try {
            EncryptedImageStore(appContext).save(id, bytes)
            id
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun appName(packageName: String): String = try {
        packageManager.getApplicationLabel(
            packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0)),
        ).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        packageName
    }

    private fun snapshot(notification: StatusBarNotification): NotificationSnapshot {
        val flags = notification.notification.flags
        val extras = notification.notification.extras
        return NotificationSnapshot(
            key = notification.key,
            packageName = notification.packageName,
            textContents = listOfNotNull(
                extras.getCharSequence(Notification.EXTRA_TITLE),
                extras.getCharSequence(Notification.EXTRA_TEXT),
            ).joinToString("\n").ifEmpty { null },
            hasImage = extras.containsKey(Notification.EXTRA_PICTURE),
            isGroupSummary = flags and Notification.FLAG_GROUP_SUMMARY != 0,
            isRoutine = flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE) != 0,
        )
    }

    private fun removalAction(reason: Int): NotificationAction = when (reason) {
        REASON_CLICK -> NotificationAction.USER_CLICKED
        REASON_CANCEL -> NotificationAction.USER_DISMISSED
        REASON_CANCEL_ALL -> NotificationAction.USER_DISMISSED_ALL
        REASON_ERROR -> NotificationAction.SYSTEM_ERROR
        REASON_PACKAGE_CHANGED -> NotificationAction.PACKAGE_CHANGED
        REASON_USER_STOPPED -> NotificationAction.USER_STOPPED
        REASON_PACKAGE_BANNED -> NotificationAction.PACKAGE_BANNED
        REASON_APP_CANCEL -> NotificationAction.APP_CANCELLED
        REASON_APP_CANCEL_ALL -> NotificationAction.APP_CANCELLED_ALL
        REASON_LISTENER_CANCEL -> NotificationAction.LISTENER_DISMISSED
        REASON_LISTENER_CANCEL_ALL -> NotificationAction.LISTENER_DISMISSED_ALL
        REASON_GROUP_SUMMARY_CANCELED -> NotificationAction.GROUP_SUMMARY_CANCELLED
        REASON_GROUP_OPTIMIZATION -> NotificationAction.GROUP_OPTIMIZED
        REASON_PACKAGE_SUSPENDED -> NotificationAction.PACKAGE_SUSPENDED
        REASON_PROFILE_TURNED_OFF -> NotificationAction.PROFILE_TURNED_OFF
        REASON_UNAUTOBUNDLED -> NotificationAction.UNAUTOBUNDLED
        REASON_CHANNEL_BANNED -> NotificationAction.CHANNEL_BANNED
        REASON_SNOOZED -> NotificationAction.SNOOZED
        REASON_TIMEOUT -> NotificationAction.TIMED_OUT
        REASON_CHANNEL_REMOVED -> NotificationAction.CHANNEL_REMOVED
        REASON_CLEAR_DATA -> NotificationAction.CLEAR_DATA
        REASON_ASSISTANT_CANCEL -> NotificationAction.ASSISTANT_CANCELLED
        REASON_LOCKDOWN -> NotificationAction.LOCKDOWN
        else -> NotificationAction.OTHER_REMOVAL
    }

    private companion object {
        const val IMAGE_MARKER = "[image]"
    }
}
