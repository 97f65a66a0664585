/*
 * Lets the user choose which installed apps the notification filter selects, switch the filter
 * between blacklist and whitelist, pick how the app list is shown, and set per-app overrides for
 * which event types get logged. On view creation the stores and adapter are built, then bindRule
 * copies the saved settings onto the toggles and starts reloadAppList. reloadAppList reads
 * installed apps on the IO dispatcher, joins them with the seen-apps snapshot and the selection,
 * orders them through AppListOrdering and hands them to the adapter. Toggle changes go through
 * save, which rebinds the toggles and reloads the list. Checkbox taps and the per-app dialog write
 * to their stores directly and patch the adapter's rows in place without a reload.
 */
package se.alvolix.notificationlog

import android.annotation.SuppressLint
import android.os.Bundle
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.setPadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.EnumMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import se.alvolix.notificationlog.capture.SeenApps
import se.alvolix.notificationlog.databinding.FragmentEventSettingsBinding
import se.alvolix.notificationlog.settings.AppFilterSettings
import se.alvolix.notificationlog.settings.AppFilterSettingsStore
import se.alvolix.notificationlog.settings.AppListItem
import se.alvolix.notificationlog.settings.AppListOrdering
import se.alvolix.notificationlog.settings.AppRuleMode
import se.alvolix.notificationlog.settings.ListedApp
import se.alvolix.notificationlog.settings.LoggingRuleStore
import se.alvolix.notificationlog.settings.LoggingType
import se.alvolix.notificationlog.settings.PerAppEventSettingsStore

class FilterAppsFragment : Fragment(R.layout.fragment_event_settings) {
    /**
     * Non-null only between onViewCreated and onDestroyView; the async load compares its captured
     * binding with this field to tell whether its view still exists.
     */
    private var binding: FragmentEventSettingsBinding? = null
    private lateinit var store: AppFilterSettingsStore
    private lateinit var perAppEventSettings: PerAppEventSettingsStore
    private lateinit var appAdapter: AppListAdapter
    /**
     * Raised by each load and by view destruction, so only the newest load may apply its result.
     * Example: a load starts with 1, a refresh starts another with 2, and when the first finishes
     * it sees 1 != 2 and drops its list.
     */
    private var appLoadGeneration = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentEventSettingsBinding.bind(view)

        store = AppFilterSettingsStore(requireContext())
        perAppEventSettings = PerAppEventSettingsStore(requireContext())
        // Checkbox changes go to setPackageSelected and taps on a row's filter button open the
        // per-app dialog.
        appAdapter = AppListAdapter(::setPackageSelected, ::showPerAppEventSettings)
        binding!!.appList.layoutManager = LinearLayoutManager(requireContext())
        binding!!.appList.adapter = appAdapter
        binding!!.appListRefresh.setOnRefreshListener(::reloadAppList)
        installBottomRefresh()

        // bindRule also starts the first list load.
        bindRule()
    }

    override fun onDestroyView() {
        // Raising the generation makes any load still running drop its result instead of touching
        // views that are going away.
        appLoadGeneration++
        binding = null
        super.onDestroyView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun installBottomRefresh() {
        val binding = binding!!
        val appList = binding.appList
        var downY = 0f
        appList.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = event.y
                MotionEvent.ACTION_UP -> {
                    val releasedAtBottom = !appList.canScrollVertically(1)
                    val draggedUp = event.y < downY
                    if (releasedAtBottom && draggedUp) reloadAppList()
                }
            }
            // Returning false leaves the event to the RecyclerView, so normal scrolling and
            // flinging still work.
            false
        }
    }

    /**
     * Listeners are cleared before isChecked is set. Otherwise setting the saved values would fire
     * save, which calls bindRule again and loops. They are attached again afterwards.
     */
    private fun bindRule() {
        val settings = store.load()
        val binding = binding!!
        listOf(binding.appRuleToggle, binding.onlySeenToggle, binding.seenFirstToggle)
            .forEach { it.setOnCheckedChangeListener(null) }
        binding.appRuleToggle.isChecked = settings.mode == AppRuleMode.WHITELIST
        binding.onlySeenToggle.isChecked = settings.onlySeenApps
        binding.seenFirstToggle.isChecked = settings.seenAppsFirst
        updateRuleLabels(settings)

        binding.appRuleToggle.setOnCheckedChangeListener { _, isChecked ->
            save { it.copy(mode = if (isChecked) AppRuleMode.WHITELIST else AppRuleMode.BLACKLIST) }
        }
        binding.onlySeenToggle.setOnCheckedChangeListener { _, isChecked ->
            save { it.copy(onlySeenApps = isChecked) }
        }
        binding.seenFirstToggle.setOnCheckedChangeListener { _, isChecked ->
            save { it.copy(seenAppsFirst = isChecked) }
        }
        // Every rule change reloads the list, because the mode and both display options feed into
        // what is shown and in which order.
        reloadAppList()
    }

    /**
     * A read-modify-write of the stored settings. The caller's lambda changes only one field, and
     * bindRule then syncs every toggle and label to the saved result.
     */
    private fun save(change: (AppFilterSettings) -> AppFilterSettings) {
        store.save(change(store.load()))
        bindRule()
    }

    private fun updateRuleLabels(rule: AppFilterSettings) {
        binding!!.appRuleToggle.text = modeLabel(rule.mode)
        binding!!.onlySeenToggle.text = "Show only seen and edited apps"
        binding!!.seenFirstToggle.text = "Show seen apps first"
    }

    /**
     * The full "Blacklist / Whitelist" text is always shown, with the active name bold and
     * underlined. Example: WHITELIST gives indexOf 12 and end 21, and BLACKLIST gives 0 to 9.
     */
    private fun modeLabel(mode: AppRuleMode): CharSequence {
        val modeName = if (mode == AppRuleMode.BLACKLIST) "Blacklist" else "Whitelist"
        val label = "Blacklist / Whitelist"
        val index = label.indexOf(modeName)
        return SpannableString(label).apply {
            val end = index + modeName.length
            setSpan(StyleSpan(Typeface.BOLD), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(UnderlineSpan(), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun reloadAppList() {
        // Does nothing once the view is gone. Otherwise both loading indicators are shown, and
        // only the load that is still current hides them again.
        val binding = binding ?: return
        val generation = ++appLoadGeneration
        binding.appListLoading.visibility = View.VISIBLE
        binding.appListRefresh.isRefreshing = true
        // The settings and the seen-apps snapshot are read on the main thread before launching, so
        // the list reflects the state at the moment the reload was requested.
        val settings = store.load()
        val seenApps = SeenApps.snapshot()
        // The application context is captured up front so the background work does not go through
        // the fragment, whose requireContext throws once it is detached.
        val appContext = requireContext().applicationContext
        // The view lifecycle scope cancels this coroutine when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Label lookups and override checks for every installed package can be slow, so they
            // run off the main thread.
            val apps = withContext(Dispatchers.IO) {
                appContext.packageManager.getInstalledApplications(0)
                    .map {
                        val label = appContext.packageManager.getApplicationLabel(it).toString()
                        val hasEventOverride = perAppEventSettings.hasOverride(it.packageName)
                        ListedApp(label, it.packageName, it.packageName in seenApps,
                            it.packageName in settings.selectedPackages, hasEventOverride)
                    }
            }
            val items = AppListOrdering.items(apps, settings.onlySeenApps, settings.seenAppsFirst)
            // Drop the result if the view was destroyed or another load superseded this one.
            if (this@FilterAppsFragment.binding !== binding || generation != appLoadGeneration) return@launch
            appAdapter.submit(items)
            binding.appListLoading.visibility = View.GONE
            binding.appListRefresh.isRefreshing = false
        }
    }

    /**
     * Writes the selection at once without reloading the list. Adding an existing package or
     * removing an absent one leaves the set unchanged, and the settings are still saved again.
     */
    private fun setPackageSelected(packageName: String, selected: Boolean) {
        val settings = store.load()
        val selectedPackages = settings.selectedPackages.toMutableSet().apply {
            if (selected) add(packageName) else remove(packageName)
        }
        store.save(settings.copy(selectedPackages = selectedPackages))
    }

    /**
     * Builds the dialog in code: a "Use global" switch, then one indented switch per event type.
     * While the global rule is in use, the type switches are disabled. Each switch shows
     * perAppEventSettings.isEnabled for its type, with the global rule's current value passed in.
     */
    private fun showPerAppEventSettings(app: ListedApp) {
        val eventTypes = listOf(LoggingType.APPEARING, LoggingType.DISAPPEARING, LoggingType.EDITS)
        val globalRuleStore = LoggingRuleStore(requireContext())
        val switches = EnumMap<LoggingType, SwitchMaterial>(LoggingType::class.java)
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), 0, dp(24), 0)
        }
        val useGlobalSwitch = SwitchMaterial(requireContext()).apply {
            text = "Use global"
        }
        eventTypes.forEach { type ->
            switches[type] = SwitchMaterial(requireContext()).apply {
                text = label(type)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(24) }
            }
        }
        container.addView(useGlobalSwitch)
        eventTypes.forEach { type -> container.addView(switches.getValue(type)) }

        // Re-reads the global rules on every call, so the seeded and fallback values match what is
        // stored at that moment.
        fun globalEvents() = eventTypes.associateWith { globalRuleStore.ruleFor(it).enabled }
        // Listeners are detached before each switch's state is set, so refreshing the display
        // writes nothing to the store. They are attached again once the values are in place.
        fun updateSwitches() {
            val usesGlobal = perAppEventSettings.usesGlobal(app.packageName)
            useGlobalSwitch.setOnCheckedChangeListener(null)
            useGlobalSwitch.isChecked = usesGlobal
            eventTypes.forEach { type ->
                switches.getValue(type).apply {
                    setOnCheckedChangeListener(null)
                    isEnabled = !usesGlobal
                    isChecked = perAppEventSettings.isEnabled(app.packageName, type, globalEvents().getValue(type))
                    setOnCheckedChangeListener { _, isChecked ->
                        perAppEventSettings.setEnabled(app.packageName, type, isChecked)
                    }
                }
            }
            // Turning "Use global" off starts an override seeded with the current global values,
            // so the visible states do not jump. Then the adapter recolours the app's filter
            // button and the switches are refreshed.
            useGlobalSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    perAppEventSettings.useGlobal(app.packageName)
                } else {
                    perAppEventSettings.startUsingOverride(app.packageName, globalEvents())
                }
                appAdapter.updateEventOverride(app.packageName, !isChecked)
                updateSwitches()
            }
        }
        updateSwitches()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("When logging, only log")
            .setView(container)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Gives the switch text for the three event types shown in the dialog; any other LoggingType
     * throws IllegalStateException.
     */
    private fun label(type: LoggingType) = when (type) {
        LoggingType.APPEARING -> "Appearing"
        LoggingType.DISAPPEARING -> "Disappearing"
        LoggingType.EDITS -> "Edits"
        else -> error("Only event types are shown in the per-app dialog")
    }

    /**
     * Converts dp to pixels and truncates. Example: 24 dp at a density of 2.75 gives 66.0, so 66
     * px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private class SectionTitleHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private class SeparatorHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Holds the row's child views created in onCreateViewHolder, so binding needs no view lookups.
     */
    private class AppHolder(
        view: View,
        val checkbox: CheckBox,
        val filter: ImageButton,
        val label: TextView,
        val packageName: TextView
    ) : RecyclerView.ViewHolder(view)

    /**
     * Shows three kinds of rows: section titles, separators and apps. Its item list is replaced
     * wholesale by submit, or patched copy-by-copy by updateApp.
     */
    private class AppListAdapter(
        private val onSelectedChanged: (String, Boolean) -> Unit,
        private val onEventFilterClicked: (ListedApp) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<AppListItem> = emptyList()

        fun submit(newItems: List<AppListItem>) {
            items = newItems
            // There is no diff between the old and new lists, so every row is redrawn.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int) = when (items[position]) {
            is AppListItem.App -> APP
            // Separator is matched as a single value rather than by type. The when covers each
            // AppListItem case, so no else branch is needed.
            AppListItem.Separator -> SEPARATOR
            is AppListItem.SectionTitle -> SECTION_TITLE
        }

        // All rows are built in code rather than inflated. Any view type other than the two
        // checked first gets an app row.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == SECTION_TITLE) {
                return SectionTitleHolder(TextView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(0, parent.dp(8), 0, parent.dp(4))
                    }
                    textSize = 12f
                    setTypeface(typeface, Typeface.BOLD)
                })
            }
            if (viewType == SEPARATOR) {
                return SeparatorHolder(View(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        parent.dp(1)
                    ).apply {
                        setMargins(0, parent.dp(12), 0, parent.dp(12))
                    }
                    setBackgroundColor(ContextCompat.getColor(parent.context, android.R.color.darker_gray))
                })
            }
            // The app row holds the checkbox, a 48 dp filter button, and a text column whose
            // weight of 1 takes the remaining width.
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, parent.dp(4), 0, parent.dp(4))
            }
            val checkbox = CheckBox(parent.context)
            val filter = ImageButton(parent.context).apply {
                setImageResource(R.drawable.ic_filter_list)
                contentDescription = "Edit logging events"
                layoutParams = LinearLayout.LayoutParams(parent.dp(48), parent.dp(48))
                setPadding(parent.dp(12))
            }
            val text = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val label = TextView(parent.context).apply {
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            }
            val packageName = TextView(parent.context).apply { textSize = 12f }
            text.addView(label)
            text.addView(packageName)
            row.addView(checkbox)
            row.addView(filter)
            row.addView(text)
            return AppHolder(row, checkbox, filter, label, packageName)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // The holder type and the item type are checked together, so a mismatched pair binds
            // nothing. Separators need no binding.
            if (holder is AppHolder && item is AppListItem.App) {
                val app = item.value
                holder.label.text = app.label
                holder.packageName.text = app.packageName
                // A recycled row still carries the listener for its previous app. Clearing it
                // first stops the isChecked assignment from reporting a change for that app.
                holder.checkbox.setOnCheckedChangeListener(null)
                holder.checkbox.isChecked = app.selected
                // Besides reporting the change, the stored items are replaced with copies. A later
                // rebind of a recycled row then shows the new state. The app's other rows, in
                // another section, are rebound; the tapped row is not rebound mid-click.
                holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
                    onSelectedChanged(app.packageName, isChecked)
                    updateApp(app.packageName, holder.bindingAdapterPosition) { it.copy(selected = isChecked) }
                }
                holder.filter.contentDescription = "Edit logging events for ${app.label}"
                // Apps with their own event settings get the override colour pair; the rest get
                // the inherited pair.
                val (backgroundColor, iconColor) = if (app.hasEventOverride) {
                    R.color.app_filter_override_background to R.color.app_filter_override_icon
                } else {
                    R.color.app_filter_inherited_background to R.color.app_filter_inherited_icon
                }
                holder.filter.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(holder.filter.context, backgroundColor)
                )
                holder.filter.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(holder.filter.context, iconColor)
                )
                holder.filter.setOnClickListener { onEventFilterClicked(app) }
            }
            if (holder is SectionTitleHolder && item is AppListItem.SectionTitle) {
                holder.text.text = item.value
            }
        }

        override fun getItemCount() = items.size

        // Called from the per-app dialog so the button colour follows the override state without
        // reloading the list.
        fun updateEventOverride(packageName: String, hasEventOverride: Boolean) {
            updateApp(packageName) { it.copy(hasEventOverride = hasEventOverride) }
        }

        /**
         * Every row with this package is updated; an app listed in two sections has two. If the
         * app is not in the current list, for example because it was filtered out, nothing
         * changes. The list is replaced with an updated copy rather than edited in place, and only
         * the affected rows, other than [skippedPosition], are redrawn.
         */
        private fun updateApp(packageName: String, skippedPosition: Int = RecyclerView.NO_POSITION, change: (ListedApp) -> ListedApp) {
            items = items.map {
                if (it is AppListItem.App && it.value.packageName == packageName) AppListItem.App(change(it.value)) else it
            }
            // With the default NO_POSITION (-1), no index is skipped, so every matching row is
            // redrawn.
            items.indices.filter { it != skippedPosition && (items[it] as? AppListItem.App)?.value?.packageName == packageName }
                .forEach(::notifyItemChanged)
        }

        companion object {
            /**
             * View type ids returned by getItemViewType and checked in onCreateViewHolder.
             */
            private const val APP = 0
            private const val SEPARATOR = 1
            private const val SECTION_TITLE = 2

            /**
             * The adapter is a nested class without access to the fragment, so it uses the same dp
             * conversion with the parent view's resources.
             */
            private fun ViewGroup.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; everything it shows is read from the stores once
         * its view is created.
         */
        fun newInstance() = FilterAppsFragment()
    }
}
