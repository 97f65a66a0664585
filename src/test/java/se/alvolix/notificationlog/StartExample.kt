package se.alvolix.notificationlog

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import se.alvolix.notificationlog.capture.NotificationCaptureService

/**
 * The start (README): does what the phone would. The application is created and MainActivity
 * launched, the capture service bound and handed two notifications of another app; the user comes
 * back to the app, and a picture of the window is saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        val service = Robolectric.buildService(NotificationCaptureService::class.java).create().bind().get()
        service.onListenerConnected()
        service.onNotificationPosted(
            statusBarNotification(activity, "com.example.chat", 1, "Anna", "Lunch at noon?"),
        )
        service.onNotificationPosted(
            statusBarNotification(activity, "com.example.chat", 2, "Ben", "The train is late, start without me"),
        )
        awaitEntries(activity, 2)

        controller.pause().stop().restart().start().resume()
        waitUntil { activity.findViewById<RecyclerView>(R.id.log_list).childCount == 2 }

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val picture = File("target/start/notification-log.png").absoluteFile
        picture.parentFile.mkdirs()
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window picture: $picture")
    }
}
