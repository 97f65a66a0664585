/*
 * Robolectric tests for the Filter logging page. Each test opens the page from the drawer and
 * clicks its switches. It then checks what the page shows, what the settings stores hold and how
 * the capture service and listener component react. The switches helper casts every child of a
 * toggle group to SwitchMaterial, so each group must hold only switches, in display order. JUnit
 * builds a new instance for each test method, so each test gets its own activity.
 */
package se.alvolix.notificationlog

import android.content.ComponentName
import android.content.pm.PackageManager
import android.widget.LinearLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.alvolix.notificationlog.capture.NotificationCaptureService
import se.alvolix.notificationlog.settings.CaptureSettingsStore
import se.alvolix.notificationlog.settings.LoggingRule
import se.alvolix.notificationlog.settings.LoggingRuleStore
import se.alvolix.notificationlog.settings.LoggingType

@RunWith(RobolectricTestRunner::class)
class FilterLoggingFragmentTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun switches(toggles: Int) = activity.findViewById<LinearLayout>(toggles).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) as SwitchMaterial }
    }

    @Test
    fun aSwitchTurnedOffIsSavedAndReachesTheCapture() {
        activity.openPage(R.id.nav_filter_logging)
        val contentSwitches = switches(R.id.content_toggles)
        assertEquals(listOf("Text content", "Image content"), contentSwitches.map { it.text.toString() })
        // Turns off "Text content".
        contentSwitches[0].performClick()

        // The page shows the stored value when it opens again.
        activity.openPage(R.id.nav_view_logs)
        activity.openPage(R.id.nav_filter_logging)
        assertEquals(listOf(false, true), switches(R.id.content_toggles).map { it.isChecked })

        // The service is built and bound directly, as the system would bind a listener; a
        // notification posted now passes through the stored switches.
        val service = Robolectric.buildService(NotificationCaptureService::class.java).create().bind().get()
        service.onNotificationPosted(statusBarNotification(activity, "com.example.chat", 1, "Secret"))
        // Null contents shows that the text-content switch reached capture, not only the page.
        assertNull(awaitEntries(activity, 1).single().contents)
    }

    @Test
    fun turningEveryEventTypeOffDisablesTheListener() {
        activity.openPage(R.id.nav_filter_logging)
        val eventSwitches = switches(R.id.event_toggles)
        assertEquals(listOf("Appearing", "Disappearing", "Edits"), eventSwitches.map { it.text.toString() })
        // All three event switches start on, so one click each turns them all off.
        eventSwitches.forEach { it.performClick() }

        val rules = LoggingRuleStore(activity)
        assertTrue(LoggingType.eventTypes.none { rules.ruleFor(it).enabled })
        // With no event type enabled, the listener component is disabled in the package manager.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            activity.packageManager.getComponentEnabledSetting(ComponentName(activity, NotificationCaptureService::class.java)),
        )
        // Re-enabling any one type, here Edits, enables the component again.
        eventSwitches[2].performClick()
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            activity.packageManager.getComponentEnabledSetting(ComponentName(activity, NotificationCaptureService::class.java)),
        )
    }

    @Test
    fun groupSummaryAndRoutineUpdateSwitchesShowAndSaveTheirSettings() {
        val rules = LoggingRuleStore(activity)
        // EDITS is stored disabled but with routine updates ignored, so the routine-updates switch
        // must reflect this rule without touching its enabled flag.
        rules.save(LoggingType.EDITS, LoggingRule(enabled = false, ignoreRoutineUpdates = true))
        activity.openPage(R.id.nav_filter_logging)
        val groupSummaries = activity.findViewById<SwitchMaterial>(R.id.group_summaries)
        val routineUpdates = activity.findViewById<SwitchMaterial>(R.id.routine_updates)
        // Group summaries are off when nothing has been stored.
        assertFalse(groupSummaries.isChecked)
        assertTrue(routineUpdates.isChecked)

        groupSummaries.performClick()
        routineUpdates.performClick()

        // The group summaries switch writes to CaptureSettingsStore, not to the logging rules.
        assertTrue(CaptureSettingsStore(activity).logGroupSummaries)
        // The EDITS switch's own value is kept.
        assertEquals(LoggingRule(enabled = false, ignoreRoutineUpdates = false), rules.ruleFor(LoggingType.EDITS))
    }
}
