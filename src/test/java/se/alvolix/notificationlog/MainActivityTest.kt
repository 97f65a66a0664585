/*
 * Robolectric tests of MainActivity's navigation. The first test walks every drawer item and
 * checks the title, the fragment in content_frame and the checked menu item. It then checks back
 * handling and that the chosen page survives recreation. The second test uses a wide-screen
 * qualifier and checks that the permanent sidebar replaces the drawer and toolbar. The main looper
 * is idled after navigating, because fragment transactions run only when it is drained.
 */
package se.alvolix.notificationlog

import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnViewLogsAndEachDrawerItemOpensItsPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // A fresh start opens on View logs.
        assertEquals("View logs", activity.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is ViewLogsFragment)

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigation = activity.findViewById<NavigationView>(R.id.nav_view_drawer)
        val pages = listOf(
            Triple(R.id.nav_settings, "Settings", SettingsFragment::class.java),
            Triple(R.id.nav_filter_apps, "Filter apps", FilterAppsFragment::class.java),
            Triple(R.id.nav_filter_logging, "Filter logging", FilterLoggingFragment::class.java),
            Triple(R.id.nav_log_display, "Log display", LogDisplayFragment::class.java),
            Triple(R.id.nav_view_logs, "View logs", ViewLogsFragment::class.java),
        )
        // View logs comes last, so the loop also checks returning to the start page from another
        // one.
        for ((itemId, title, page) in pages) {
            // The drawer is opened without animation, then the menu action is performed as a tap
            // on the item would.
            drawer.openDrawer(GravityCompat.START, false)
            navigation.menu.performIdentifierAction(itemId, 0)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(title, activity.title)
            assertTrue(page.isInstance(activity.supportFragmentManager.findFragmentById(R.id.content_frame)))
            assertTrue(navigation.menu.findItem(itemId).isChecked)
        }

        // Back closes an open drawer and leaves the activity running.
        drawer.openDrawer(GravityCompat.START, false)
        // Back with an open drawer must close the drawer and not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        // Lets the close slide run to its end before the drawer state is read.
        drawFrames(activity)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        // The page is kept over recreation.
        navigation.menu.performIdentifierAction(R.id.nav_log_display, 0)
        // recreate destroys the activity and builds a new one from saved state, so the page must
        // come back from that state and not from the default.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // controller.get() now returns the new instance.
        val recreated = controller.get()
        assertEquals("Log display", recreated.title)
        assertTrue(recreated.supportFragmentManager.findFragmentById(R.id.content_frame) is LogDisplayFragment)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun wideScreenShowsThePermanentSidebarInsteadOfTheToolbar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // At this width and height the permanent sidebar is shown and both the drawer navigation
        // and the toolbar are hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view_permanent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view_drawer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbar).visibility)
        // The drawer is locked closed, so user gestures cannot open the hidden drawer.
        assertEquals(
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(GravityCompat.START),
        )
    }
}
