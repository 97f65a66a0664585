package se.alvolix.notificationlog

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.switchmaterial.SwitchMaterial
import se.alvolix.notificationlog.databinding.FragmentFilterLoggingBinding
import se.alvolix.notificationlog.settings.CaptureSettingsStore
import se.alvolix.notificationlog.settings.LoggingRuleStore
import se.alvolix.notificationlog.settings.LoggingType

class FilterLoggingFragment : Fragment(R.layout.fragment_filter_logging) {
    private var binding: FragmentFilterLoggingBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentFilterLoggingBinding.bind(view)
        val ruleStore = LoggingRuleStore(requireContext())
        val captureSettings = CaptureSettingsStore(requireContext())
        LoggingType.eventTypes.forEach { binding!!.eventToggles.addView(ruleSwitch(ruleStore, it)) }
        LoggingType.contentTypes.forEach { binding!!.contentToggles.addView(ruleSwitch(ruleStore, it)) }

        binding!!.groupSummaries.isChecked = captureSettings.logGroupSummaries
        binding!!.groupSummaries.setOnCheckedChangeListener { _, checked ->
            captureSettings.logGroupSummaries = checked
        }
        binding!!.routineUpdates.isChecked = ruleStore.ruleFor(LoggingType.EDITS).ignoreRoutineUpdates
        binding!!.routineUpdates.setOnCheckedChangeListener { _, checked ->
            ruleStore.save(
                LoggingType.EDITS,
                ruleStore.ruleFor(LoggingType.EDITS).copy(ignoreRoutineUpdates = checked),
            )
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Each change rereads the stored rule, so the EDITS switch keeps the routine-updates flag and
     * the other way round. LoggingType names become labels, e.g. TEXT_CONTENT shows as "Text content".
     */
    private fun ruleSwitch(ruleStore: LoggingRuleStore, type: LoggingType) =
        SwitchMaterial(requireContext()).apply {
            text = type.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
            isChecked = ruleStore.ruleFor(type).enabled
            setOnCheckedChangeListener { _, checked ->
                ruleStore.save(type, ruleStore.ruleFor(type).copy(enabled = checked))
            }
        }
}
