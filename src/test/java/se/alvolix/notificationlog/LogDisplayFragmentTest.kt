/*
 * Drives the Log display page by child position and reloads LogViewSettingsStore to check that
 * event visibility, field visibility and timestamp options were saved. Each field row is a
 * ViewGroup whose first child is the field's switch. The first row, the timestamp, also holds its
 * timestamp controls as its second child.
 */
package se.alvolix.notificationlog

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.alvolix.notificationlog.settings.DisplayEvent
import se.alvolix.notificationlog.settings.LogField
import se.alvolix.notificationlog.settings.LogViewSettingsStore
import se.alvolix.notificationlog.settings.TimestampClockFormat
import se.alvolix.notificationlog.settings.TimestampZone

@RunWith(RobolectricTestRunner::class)
class LogDisplayFragmentTest {
    @Test
    fun eventsFieldsAndTimestampFormatsAreSaved() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openPage(R.id.nav_log_display)
        val events = activity.findViewById<LinearLayout>(R.id.event_toggles)
        val fields = activity.findViewById<LinearLayout>(R.id.field_toggles)
        (events.getChildAt(2) as SwitchMaterial).performClick()
        // After the third event switch is clicked, Edits is hidden, as asserted below.
        val packageName = (fields.getChildAt(2) as ViewGroup).getChildAt(0) as SwitchMaterial
        assertEquals("Package name", packageName.text.toString())
        // Package name starts hidden, so after this click every LogField is visible.
        packageName.performClick()
        val timestampControls = (fields.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        (timestampControls.getChildAt(1) as Spinner).setSelection(2)
        (timestampControls.getChildAt(5) as Spinner).setSelection(1)
        // The spinners' choices are saved only after the main looper delivers the selection, so
        // the test waits for the last one set, the clock format, before loading.
        waitUntil { LogViewSettingsStore(activity).load().timestampClockFormat == TimestampClockFormat.HOUR_24 }

        val settings = LogViewSettingsStore(activity).load()
        assertFalse(DisplayEvent.EDITS in settings.visibleEvents)
        assertEquals(LogField.entries.toSet(), settings.visibleFields)
        assertEquals(TimestampZone.UTC, settings.timestampZone)
    }
}
