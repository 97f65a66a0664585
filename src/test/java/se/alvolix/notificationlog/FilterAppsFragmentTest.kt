/*
 * Drives the Filter apps page through MainActivity under Robolectric. It installs packages into
 * the shadow package manager, marks one as seen, then clicks a checkbox, the rule switch and the
 * per-app events dialog. It then reads the settings stores back to confirm what was saved. The
 * helpers walk the view tree rather than look up ids, so they depend on the row layout: checkbox
 * at child 0, events button at child 1. The list loads asynchronously, so every check on rows goes
 * through waitUntil, which idles the main looper and polls.
 */
package se.alvolix.notificationlog

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import se.alvolix.notificationlog.capture.SeenApps
import se.alvolix.notificationlog.settings.AppFilterSettingsStore
import se.alvolix.notificationlog.settings.AppRuleMode
import se.alvolix.notificationlog.settings.LoggingType
import se.alvolix.notificationlog.settings.PerAppEventSettingsStore

@RunWith(RobolectricTestRunner::class)
class FilterAppsFragmentTest {
    /**
     * The Robolectric application, used both to install packages and to open the stores the
     * assertions read.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Registers a package with the shadow package manager so the page can list it;
     * nonLocalizedLabel gives the app name the rows show, e.g. "Maps", without a string resource.
     */
    private fun install(packageName: String, label: String) {
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                }
            },
        )
    }

    /**
     * Collects the non-empty text of every TextView below this view in depth-first child order, so
     * row contents compare as plain lists of strings.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Tall enough that both rows of the seen app show. */
    @Test
    @Config(qualifiers = "h1000dp")
    fun installedAppsCanBePickedForTheCaptureFilterAndGetTheirOwnEvents() {
        // Lets the application's startup cleanup thread finish before the test touches any
        // storage.
        awaitStartupCleanup()
        install("com.example.chat", "Chat")
        install("com.example.maps", "Maps")
        // Only Maps is marked seen before the activity starts, so only Maps gets a row in the seen
        // section as well as in the full list.
        SeenApps.markSeen("com.example.maps")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openPage(R.id.nav_filter_apps)
        val list = activity.findViewById<RecyclerView>(R.id.app_list)
        // Waits until rows are attached and the adapter holds more than four items, enough for
        // both sections to be bound.
        waitUntil { list.childCount > 0 && list.adapter!!.itemCount > 4 }

        // Seen apps come first.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Only the first three texts are compared, since what follows depends on how many rows the
        // RecyclerView has laid out.
        assertEquals(listOf("Seen apps", "Maps", "com.example.maps"), rows.flatMap { it.texts() }.take(3))

        // A seen app is listed twice; both rows show its stored state.
        fun mapsRows() = (0 until list.childCount).map { list.getChildAt(it) }.filter { "Maps" in it.texts() }.map { it as ViewGroup }
        // An override is read only from the events button's tint: one Boolean per Maps row, true
        // when the tint equals the override background colour.
        fun overrideShown() = mapsRows().map {
            (it.getChildAt(1) as ImageButton).backgroundTintList!!.defaultColor == context.getColor(R.color.app_filter_override_background)
        }
        assertEquals(2, mapsRows().size)
        (mapsRows()[0].getChildAt(0) as CheckBox).performClick()
        // Checking the first Maps row must tick both, because they show the same stored selection;
        // the wait covers the rebinding.
        waitUntil { mapsRows().all { (it.getChildAt(0) as CheckBox).isChecked } }
        // One click from the default mode leaves WHITELIST, as the asserts below check.
        activity.findViewById<SwitchMaterial>(R.id.app_rule_toggle).performClick()
        // A fresh load after the clicks proves the selection and the mode were persisted, not only
        // shown.
        val filter = AppFilterSettingsStore(context).load()
        assertEquals(setOf("com.example.maps"), filter.selectedPackages)
        assertEquals(AppRuleMode.WHITELIST, filter.mode)

        // The events dialog, from the "All apps" row: leaving "Use global" starts an override
        // seeded with the global rules.
        waitUntil { mapsRows().size == 2 }
        (mapsRows()[1].getChildAt(1) as ImageButton).performClick()
        // The events button opens an AlertDialog, taken as the latest shown dialog rather than
        // found by id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val switches = dialog.window!!.decorView.let { root ->
            listOf("Use global", "Edits").map { label -> root.findSwitch(label)!! }
        }
        // Leaving "Use global" creates the override, which copies the global rules, so APPEARING
        // is on in it.
        switches[0].performClick()
        // Edits is then turned off inside the override only.
        switches[1].performClick()
        waitUntil { overrideShown() == listOf(true, true) }
        val events = PerAppEventSettingsStore(context)
        assertTrue(events.hasOverride("com.example.maps"))
        assertTrue(events.isEnabled("com.example.maps", LoggingType.APPEARING, false))
        assertFalse(events.isEnabled("com.example.maps", LoggingType.EDITS, true))
        // Going back to "Use global" clears the override tint on both rows.
        switches[0].performClick()
        waitUntil { overrideShown() == listOf(false, false) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Depth-first search for the first SwitchMaterial whose text equals label; returns null when
     * none matches, which the caller turns into a failure with !!.
     */
    private fun View.findSwitch(label: String): SwitchMaterial? = when {
        this is SwitchMaterial && text.toString() == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findSwitch(label) }
        else -> null
    }
}
