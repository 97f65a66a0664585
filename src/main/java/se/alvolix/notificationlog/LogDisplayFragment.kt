/*
 * Lets the user choose which event kinds and log fields are shown, reorder the fields by dragging,
 * and set how timestamps are rendered. All listeners share one settings variable. Each change
 * copies it with one property replaced, writes the copy back and saves it at once, so later
 * changes build on the latest state. Field rows carry their LogField as the view tag, and the drop
 * handler rebuilds the saved order from those tags.
 */
package se.alvolix.notificationlog

import android.content.ClipData
import android.os.Bundle
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.switchmaterial.SwitchMaterial
import se.alvolix.notificationlog.databinding.FragmentLogDisplayBinding
import se.alvolix.notificationlog.settings.DisplayEvent
import se.alvolix.notificationlog.settings.LogField
import se.alvolix.notificationlog.settings.LogViewSettings
import se.alvolix.notificationlog.settings.LogViewSettingsStore
import se.alvolix.notificationlog.settings.TimestampClockFormat
import se.alvolix.notificationlog.settings.TimestampDateFormat
import se.alvolix.notificationlog.settings.TimestampZone

class LogDisplayFragment : Fragment(R.layout.fragment_log_display) {
    /**
     * Cleared in onDestroyView so no views are held after the view is gone; the !! uses below
     * assume the view exists.
     */
    private var binding: FragmentLogDisplayBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentLogDisplayBinding.bind(view)
        val settingsStore = LogViewSettingsStore(requireContext())
        // A var because every listener below replaces it with an updated copy and reads it back
        // from here.
        var settings = settingsStore.load()
        val eventToggles = binding!!.eventToggles
        DisplayEvent.entries.forEach { event ->
            eventToggles.addView(SwitchMaterial(requireContext()).apply {
                text = event.name.lowercase()
                    .replaceFirstChar { it.uppercase() }
                isChecked = event in settings.visibleEvents
                setOnCheckedChangeListener { _, checked ->
                    val updated = settings.visibleEvents.toMutableSet()
                    if (checked) updated += event else updated -= event
                    settings = settings.copy(visibleEvents = updated)
                    settingsStore.save(settings)
                }
            })
        }

        settings.order.forEach { field ->
            val itemView = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // Every child of fieldToggles must carry a LogField tag, since the drop handler
                // casts each child's tag to LogField.
                tag = field
            }
            val toggle = SwitchMaterial(requireContext()).apply {
                text = field.label()
                isChecked = field in settings.visibleFields
                // The whole row serves as both drag shadow and local state, so the drop handler
                // moves the row itself, not just the switch.
                setOnLongClickListener {
                    startDragAndDrop(
                        ClipData.newPlainText("field", field.name),
                        View.DragShadowBuilder(itemView),
                        itemView,
                        0,
                    )
                    true
                }
                setOnCheckedChangeListener { _, checked ->
                    val updated = settings.visibleFields.toMutableSet()
                    if (checked) updated += field else updated -= field
                    settings = settings.copy(visibleFields = updated)
                    settingsStore.save(settings)
                }
            }
            itemView.addView(toggle)
            if (field == LogField.TIMESTAMP) {
                // The settings are passed as a lambda so each dropdown reads the variable at
                // selection time, including changes made after this row was built.
                val timestampControls = timestampControls({ settings }) { updated ->
                    settings = updated
                    settingsStore.save(settings)
                }
                itemView.addView(timestampControls)
                timestampControls.setEnabledRecursively(toggle.isChecked)
                // For the timestamp row only, this replaces the listener set when the toggle was
                // built. It makes the same update and also enables or disables the nested controls
                // to match.
                toggle.setOnCheckedChangeListener { _, checked ->
                    val updated = settings.visibleFields.toMutableSet()
                    if (checked) updated += field else updated -= field
                    settings = settings.copy(visibleFields = updated)
                    settingsStore.save(settings)
                    timestampControls.setEnabledRecursively(checked)
                }
            }
            binding!!.fieldToggles.addView(itemView)
        }

        binding!!.fieldToggles.setOnDragListener { _, event ->
            if (event.action == DragEvent.ACTION_DROP) {
                val dragged = event.localState as? View ?: return@setOnDragListener false
                val fieldToggles = binding!!.fieldToggles
                // The target is the first row whose bottom lies below the drop point, or the end
                // of the list. Example: rows ending at 100, 200 and 300 px with a drop at y = 150
                // give index 1.
                val target = (0 until fieldToggles.childCount).firstOrNull { index ->
                    event.y < fieldToggles.getChildAt(index).bottom
                } ?: fieldToggles.childCount
                // Removing the row first leaves one fewer child, so the index is capped to the new
                // count. Three rows and a drop below all of them give 3, which is capped to 2 and
                // appends the row.
                fieldToggles.removeView(dragged)
                fieldToggles.addView(dragged, target.coerceAtMost(fieldToggles.childCount))
                // Rebuilding the order from the tags keeps the saved order equal to what is shown.
                settings = settings.copy(order = (0 until fieldToggles.childCount).map {
                    fieldToggles.getChildAt(it).tag as LogField
                })
                settingsStore.save(settings)
                true
            } else {
                // Other drag actions also return true, because the platform only sends the drop to
                // a listener that accepted ACTION_DRAG_STARTED.
                true
            }
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Each dropdown reads the current settings, copies them with one timestamp property changed
     * and hands the copy to saveSettings.
     */
    private fun timestampControls(
        currentSettings: () -> LogViewSettings,
        saveSettings: (LogViewSettings) -> Unit,
    ): LinearLayout = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(TIMESTAMP_CONTROLS_INDENT_DP), 0, 0, 0)
        // Position i selects TimestampZone.entries[i], so these strings must stay in the enum's
        // declaration order; the next two dropdowns rely on the same rule.
        addDropdown(
            label = "Timestamp timezone",
            values = listOf(
                "Local timezone when event happened",
                "Current local timezone",
                "UTC",
            ),
            selected = TimestampZone.entries.indexOf(currentSettings().timestampZone),
        ) { selected ->
            val settings = currentSettings()
            saveSettings(settings.copy(timestampZone = TimestampZone.entries[selected]))
        }
        addDropdown(
            label = "Date format",
            values = listOf(
                "System default",
                "YYYY-MM-DD",
                "DD-MM-YYYY",
                "MM-DD-YYYY",
            ),
            selected = TimestampDateFormat.entries.indexOf(currentSettings().timestampDateFormat),
        ) { selected ->
            val settings = currentSettings()
            saveSettings(settings.copy(timestampDateFormat = TimestampDateFormat.entries[selected]))
        }
        addDropdown(
            label = "Clock format",
            values = listOf(
                "System default",
                "24-hour clock",
                "12-hour clock",
            ),
            selected = TimestampClockFormat.entries.indexOf(currentSettings().timestampClockFormat),
        ) { selected ->
            val settings = currentSettings()
            saveSettings(settings.copy(timestampClockFormat = TimestampClockFormat.entries[selected]))
        }
    }

    private fun LinearLayout.addDropdown(
        label: String,
        values: List<String>,
        selected: Int,
        onSelected: (Int) -> Unit,
    ) {
        addView(TextView(context).apply {
            text = label
        })
        addView(Spinner(context, Spinner.MODE_DROPDOWN).apply {
            setPopupBackgroundDrawable(context.getDrawable(R.drawable.dropdown_popup_background))
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                values,
            )
            setSelection(selected)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    onSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
    }

    /**
     * Walks every descendant, since disabling a parent alone leaves its children enabled, and
     * fades each one to half opacity when disabled.
     */
    private fun View.setEnabledRecursively(enabled: Boolean) {
        isEnabled = enabled
        alpha = if (enabled) 1f else DISABLED_TIMESTAMP_CONTROLS_ALPHA
        if (this is ViewGroup) {
            (0 until childCount).forEach { getChildAt(it).setEnabledRecursively(enabled) }
        }
    }

    /**
     * Truncates after scaling: at density 2.0 the 24 dp indent is 48 px, and at 1.5 it is 36 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The when has no else branch, so adding a LogField entry requires a label here.
     */
    private fun LogField.label(): String = when (this) {
        LogField.TIMESTAMP -> "Timestamp"
        LogField.APP_NAME -> "App name"
        LogField.PACKAGE_NAME -> "Package name"
        LogField.ACTION -> "What the app did"
        LogField.CONTENTS -> "Contents of the notification"
    }

    private companion object {
        const val TIMESTAMP_CONTROLS_INDENT_DP = 24
        const val DISABLED_TIMESTAMP_CONTROLS_ALPHA = 0.5f
    }
}
