package se.alvolix.notificationlog

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import se.alvolix.notificationlog.data.EncryptedNotificationLogStore
import se.alvolix.notificationlog.model.NotificationLogEntry

/** A notification of another app, as the system hands it to a listener. */
fun statusBarNotification(
    context: Context,
    packageName: String,
    id: Int,
    title: String?,
    text: String? = null,
    flags: Int = 0,
    picture: Bitmap? = null,
): StatusBarNotification {
    val notification = Notification.Builder(context, "channel")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .apply { title?.let(::setContentTitle) }
        .apply { text?.let(::setContentText) }
        .apply { picture?.let { setStyle(Notification.BigPictureStyle().bigPicture(it)) } }
        .build()
    notification.flags = notification.flags or flags
    return StatusBarNotification(
        packageName, packageName, id, null, Process.myUid(), 0, notification,
        Process.myUserHandle(), null, System.currentTimeMillis(),
    )
}

/** The capture service writes on its own thread: waits until the log holds [count] entries. */
fun awaitEntries(context: Context, count: Int): List<NotificationLogEntry> = awaitEntries(context) { it.size >= count }

fun awaitEntries(context: Context, until: (List<NotificationLogEntry>) -> Boolean): List<NotificationLogEntry> {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        val entries = EncryptedNotificationLogStore(context).readAll()
        if (until(entries) || System.currentTimeMillis() > deadline) return entries
        Thread.sleep(20)
    }
}

/** Robolectric draws no frames of its own, and a drawer's slide moves only while drawn. */
fun drawFrames(activity: Activity) {
    val canvas = Canvas(Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888))
    repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.window.decorView.draw(canvas)
    }
}

/** Runs the main looper until [condition] holds; work on Dispatchers.IO finishes on its own threads. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition not met in time" }
        Thread.sleep(10)
    }
}

/**
 * NotificationLogApplication removes orphaned images on a thread of its own at start; a test that
 * stores images without their entries waits for it first.
 */
fun awaitStartupCleanup() {
    Thread.getAllStackTraces().keys.filter { it.name == "notification-log-storage-cleanup" }.forEach(Thread::join)
}

/** Opens a page from the drawer, as the user does. */
fun MainActivity.openPage(itemId: Int) {
    findViewById<NavigationView>(R.id.nav_view_drawer).menu.performIdentifierAction(itemId, 0)
    shadowOf(Looper.getMainLooper()).idle()
}
