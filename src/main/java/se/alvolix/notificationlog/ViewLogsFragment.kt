/*
 * Shows the captured notification logs as a paged list with a shared metadata column next to each
 * entry's contents, and rows that expand or collapse when tapped. loadLogs resets or advances the
 * paging state and hands a page load to a coroutine. render then filters the loaded rows by the
 * visible events and the app filter, measures one metadata column width for all of them, and
 * submits the result to LogAdapter. LogAdapter rebuilds each row through logRowView on every bind,
 * and expansion state lives in expandedIds so it outlasts view recycling. Collapsing a row
 * captures a scroll anchor before the new layout and restores it afterwards, so the reading
 * position stays put.
 */
package se.alvolix.notificationlog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.alvolix.notificationlog.capture.NotificationCaptureService
import se.alvolix.notificationlog.data.NewestLogCursor
import se.alvolix.notificationlog.databinding.FragmentViewLogsBinding
import se.alvolix.notificationlog.model.NotificationAction
import se.alvolix.notificationlog.model.NotificationLogEntry
import se.alvolix.notificationlog.settings.DisplayEvent
import se.alvolix.notificationlog.settings.LogAppFilterStore
import se.alvolix.notificationlog.settings.LogField
import se.alvolix.notificationlog.settings.LogViewSettings
import se.alvolix.notificationlog.settings.LogViewSettingsStore
import se.alvolix.notificationlog.settings.TimestampFormatter

class ViewLogsFragment : Fragment(R.layout.fragment_view_logs) {
    /**
     * Set in onViewCreated and cleared in onDestroyView. Code that runs after a suspension or in a
     * later callback reads it through ?. so that it does nothing once the view is gone.
     */
    internal var binding: FragmentViewLogsBinding? = null
    internal lateinit var appFilterStore: LogAppFilterStore
    /**
     * Ids of the entries the user has expanded. The set lives on the fragment and not in the row
     * views, so it survives RecyclerView rebinding, and a reset reload does not clear it either,
     * since loadLogs only clears rows.
     */
    private val expandedIds = mutableSetOf<String>()
    /**
     * Every loaded row, before the event and app filters are applied; visibleRows derives the
     * shown subset from this list on each render.
     */
    internal val rows = mutableListOf<LogRow>()
    private val logAdapter = LogAdapter()
    /**
     * Paging state shared with the page loader: loading blocks a second non-reset load, noMoreRows
     * stops paging, nextCursor is set back to null on each reset, and loadGeneration goes up by
     * one on each reset.
     */
    internal var loading = false
    internal var noMoreRows = false
    internal var nextCursor: NewestLogCursor? = null
    internal var loadGeneration = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentViewLogsBinding.bind(view)
        appFilterStore = LogAppFilterStore(requireContext())
        val binding = binding!!
        // Pull to refresh drops all loaded rows and starts again from the first page.
        binding.logsRefresh.setOnRefreshListener {
            loadLogs(reset = true)
        }
        binding.logList.layoutManager = LinearLayoutManager(requireContext())
        binding.logList.adapter = logAdapter
        binding.logList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The button appears once the list has scrolled past the threshold in pixels; at a
                // density of 3, 120 dp is 360 px of scroll offset.
                val offset = recyclerView.computeVerticalScrollOffset()
                this@ViewLogsFragment.binding?.scrollToTop?.visibility =
                    if (offset > dp(SCROLL_TO_TOP_THRESHOLD_DP)) View.VISIBLE else View.GONE
                // canScrollVertically(1) is false only when the list cannot scroll further down,
                // so reaching the bottom requests the next page unless a load is running or paging
                // has ended.
                if (!noMoreRows && !loading && !recyclerView.canScrollVertically(1)) {
                    loadLogs(reset = false)
                }
            }
        })
        binding.scrollToTop.setOnClickListener {
            this@ViewLogsFragment.binding?.logList?.smoothScrollToPosition(0)
        }
        loadLogs(reset = true)
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the first page on every resume, so the list reflects logs captured while
        // the screen was hidden. Rows expanded before keep their state because expandedIds is left
        // alone.
        loadLogs(reset = true)
    }

    override fun onDestroyView() {
        // Cleared before super so that async work resumed after this point sees a null binding and
        // skips view updates.
        binding = null
        super.onDestroyView()
    }

    internal fun loadLogs(reset: Boolean) {
        // A reset always goes through, even while a page is loading. A request for the next page
        // is dropped while a load is pending or once noMoreRows is set.
        if (loading && !reset) return
        if (!reset && noMoreRows) return
        val appContext = requireContext().applicationContext
        // A reset empties the rows, forgets the cursor and bumps the generation, so the next load
        // starts again from the first page.
        if (reset) {
            rows.clear()
            nextCursor = null
            noMoreRows = false
            loadGeneration++
        }
        // The generation is read after any reset bump and handed to loadLogsPage together with the
        // application context.
        val generation = loadGeneration
        loading = true
        binding?.logsRefresh?.isRefreshing = true
        // Launched in the view lifecycle scope, so the coroutine is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            loadLogsPage(generation, appContext)
        }
    }

    internal fun render(binding: FragmentViewLogsBinding) {
        // Settings are read again on every render, so changes made on the display settings screen
        // apply on the next load.
        val settings = LogViewSettingsStore(requireContext()).load()
        val visibleRows = visibleRows(settings)
        binding.emptyView.visibility = if (visibleRows.isEmpty()) View.VISIBLE else View.GONE
        // The message picks its cause in order: missing listener access first, then no app filter
        // (split into no rows at all versus rows hidden by the event setting), and otherwise the
        // app filter.
        binding.emptyView.text = if (!hasNotificationAccess()) {
            "Notification access is disabled. Enable it in Settings."
        } else if (appFilterStore.selectedPackages().isEmpty()) {
            if (rows.isEmpty()) "No logs yet." else "No logs match the visible events set on Log display."
        } else {
            "No logs match the app filter."
        }

        // When the list has not been laid out yet its width is 0, and metadataColumnWidth then
        // returns the unclamped content width.
        logAdapter.submit(visibleRows, settings, metadataColumnWidth(binding.logList.width, visibleRows, settings))
    }

    // Empty selection means show all apps.
    fun showAppFilter() {
        // Apps are loaded off the main thread. isAdded is checked after the switch back because
        // the fragment may have been detached while loading.
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val apps = withContext(Dispatchers.IO) { loadApps(appContext) }
            if (!isAdded) return@launch
            val selected = appFilterStore.selectedPackages().toMutableSet()
            var changed = false
            // Each dialog item shows the app name on one line and its package name on the next;
            // the checked array follows the same order as apps.
            val items = apps.map { "${it.name}\n${it.packageName}" }.toTypedArray()
            val checked = apps.map { it.packageName in selected }.toBooleanArray()
            val dialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle("Filter logs by app")
                .setMultiChoiceItems(items, checked) { _, which, isChecked ->
                    val packageName = apps[which].packageName
                    // Each tick or untick is saved at once. The saved list is rebuilt from apps,
                    // so it keeps the dialog's order rather than the order of the taps.
                    if (isChecked) selected += packageName else selected -= packageName
                    appFilterStore.save(apps.filter { it.packageName in selected }.map { LogAppFilterStore.App(it.name, it.packageName) })
                    changed = true
                }
                .setNeutralButton("Reset") { _, _ ->
                    appFilterStore.clear()
                    // The neutral button also closes the dialog, so the dismiss listener runs and
                    // reloads with the cleared filter.
                    changed = true
                }
                .setPositiveButton("Close", null)
                .create()
            // The list is reloaded only when something changed, whichever way the dialog was
            // closed.
            dialog.setOnDismissListener {
                if (changed) refreshAppFilter()
            }
            dialog.show()
        }
    }

    private fun refreshAppFilter() {
        (activity as? MainActivity)?.updateLogFilterAction()
        // The activity updates its filter action first, then the logs reload from the first page.
        loadLogs(reset = true)
    }

    /**
     * A row is kept when its action maps to a visible event and either no app is selected or its
     * package is among the selected ones. With selection {a}, a row from package b is hidden even
     * if its event is visible.
     */
    internal fun visibleRows(settings: LogViewSettings): List<LogRow> {
        val selectedPackages = appFilterStore.selectedPackages()
        return rows.filter { row ->
            eventFor(row.entry.action) in settings.visibleEvents &&
                (selectedPackages.isEmpty() || row.entry.packageName in selectedPackages)
        }
    }

    /**
     * Builds the horizontal row: a metadata column of fixed width on the left and a contents
     * column that takes the rest, both rebuilt in place when the row toggles.
     */
    private fun logRowView(row: LogRow, settings: LogViewSettings, metadataColumnWidth: Int): View {
        // Clears and refills the same layout on each toggle, so expanding or collapsing changes
        // only this row's children and does not go through the adapter.
        fun renderExpanded(layout: LinearLayout, expanded: Boolean) {
            layout.removeAllViews()
            val metadataValues = metadataValues(row.entry, settings)
            val contents = fieldValue(LogField.CONTENTS, row.entry, settings)
            val hasContents = settings.visibleFields.contains(LogField.CONTENTS) && !contents.isNullOrEmpty()
            // The anchor is captured only when collapsing and before the layout is rebuilt.
            // Set.add returns false when the id is already present, so the id is removed instead,
            // which flips the row's state.
            val toggle: () -> Unit = {
                val anchor = if (expanded) captureCollapseAnchor(layout) else null
                if (!expandedIds.add(row.entry.id)) {
                    expandedIds.remove(row.entry.id)
                }
                renderExpanded(layout, row.entry.id in expandedIds)
                if (expanded) {
                    // The highlight runs only after the scroll position has been restored, so it
                    // lands on the row where it finally sits.
                    val afterRestore = { highlightCollapsedRow(layout) }
                    if (anchor != null) {
                        restoreCollapseAnchor(anchor, afterRestore)
                    } else {
                        layout.doOnPreDraw { afterRestore() }
                    }
                }
            }

            // The cell takes the shared column width only when a contents column sits next to it;
            // otherwise it spans the full row.
            val metadataCell = metadataCell(metadataValues, expanded, toggle, row.entry.id).apply {
                layoutParams = LinearLayout.LayoutParams(
                    if (hasContents) metadataColumnWidth else ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    if (hasContents) marginEnd = dp(COLUMN_GAP_DP)
                }
            }
            // A row with no visible metadata fields gets no metadata cell at all.
            if (metadataValues.isNotEmpty()) {
                layout.addView(metadataCell)
            }

            if (hasContents) {
                // Collapsed contents show as many lines as there are metadata lines, at least one.
                // With timestamp, app name and action visible, the contents are cut to 3 lines.
                val contentsCell = contentsCell(row, contents!!, metadataValues.size.coerceAtLeast(1), expanded, toggle)
                // Width 0 with weight 1 lets the contents fill whatever the fixed metadata column
                // leaves; without metadata the contents span the row.
                contentsCell.layoutParams = LinearLayout.LayoutParams(
                    if (metadataValues.isEmpty()) ViewGroup.LayoutParams.MATCH_PARENT else 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    if (metadataValues.isEmpty()) 0f else 1f,
                )
                layout.addView(contentsCell)
            }
        }

        // The initial state comes from expandedIds, so a rebound row reopens as it was.
        val isExpanded = row.entry.id in expandedIds
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = 0
            }
            renderExpanded(this, isExpanded)
            // Long press anywhere on the row offers deletion; the cells set the same listener
            // because they take the touch themselves.
            setOnLongClickListener { showDeleteDialog(row.entry.id) }
        }
    }

    private fun metadataCell(
        values: List<MetadataValue>,
        expanded: Boolean,
        onToggleExpanded: () -> Unit,
        entryId: String,
    ): LinearLayout {
        // Tapping the metadata also toggles the row.
        return LinearLayout(requireContext()).apply {
            // The horizontal padding here is the METADATA_INDENT_DP that metadataColumnWidth
            // counts on both sides.
            orientation = LinearLayout.VERTICAL
            setPadding(dp(METADATA_INDENT_DP), dp(CELL_VERTICAL_PADDING_DP), dp(METADATA_INDENT_DP), dp(CELL_VERTICAL_PADDING_DP))
            isClickable = true
            isFocusable = true
            values.forEach { value ->
                addView(TextView(context).apply {
                    // A zero-width space before each period lets an expanded package name wrap at
                    // the dots instead of mid-word.
                    text = if (expanded && value.breakBeforePeriods) value.text.replace(".", "\u200B.") else value.text
                    // Collapsed values stay on one ellipsized line, which keeps the number of
                    // metadata lines equal to the count used for the contents.
                    maxLines = if (expanded) Integer.MAX_VALUE else 1
                    ellipsize = if (expanded) null else TextUtils.TruncateAt.END
                    if (expanded) {
                        breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
                    }
                    textSize = value.textSize
                    // Indented values get extra start padding, which measuredWidth also adds to
                    // their width.
                    if (value.indented) setPadding(dp(METADATA_INDENT_DP), 0, 0, 0)
                    setLineSpacing(0f, 1f)
                    if (value.bold) setTypeface(typeface, Typeface.BOLD)
                })
            }
            // Tapping the metadata runs the same toggle closure as tapping the contents.
            setOnClickListener { onToggleExpanded() }
            setOnLongClickListener { showDeleteDialog(entryId) }
        }
    }

    private fun contentsCell(
        row: LogRow,
        contents: String,
        collapsedLines: Int,
        expanded: Boolean,
        onToggleExpanded: () -> Unit,
    ): LinearLayout {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(CELL_VERTICAL_PADDING_DP), 0, dp(CELL_VERTICAL_PADDING_DP))
            isClickable = true
            isFocusable = true
            addView(TextView(context).apply {
                text = contents
                // Collapsed contents are ellipsized at the line count handed in from logRowView.
                maxLines = if (expanded) Integer.MAX_VALUE else collapsedLines
                ellipsize = if (expanded) null else TextUtils.TruncateAt.END
                setLineSpacing(0f, 1f)
            })

            // Only expanded rows of edited entries with non-empty previous contents show the
            // earlier text, below a labelled divider.
            if (expanded && row.entry.action == NotificationAction.EDITED) {
                row.entry.previousContents?.takeIf { it.isNotEmpty() }?.let { previousContents ->
                    addView(previousDivider())
                    addView(TextView(context).apply {
                        text = previousContents
                        setLineSpacing(0f, 1f)
                    })
                }
            }

            val imageId = row.entry.imageId
            // The image is requested only for expanded rows, in the view lifecycle scope, and gets
            // this cell as the view to fill.
            if (expanded && imageId != null) {
                val appContext = requireContext().applicationContext
                viewLifecycleOwner.lifecycleScope.launch {
                    loadImage(this@apply, appContext, imageId, this@ViewLogsFragment)
                }
            }

            setOnClickListener { onToggleExpanded() }
            setOnLongClickListener { showDeleteDialog(row.entry.id) }
        }
    }

    /**
     * A horizontal bar of two weighted lines with a "Previous" label between them, placed above an
     * edited entry's earlier contents.
     */
    private fun previousDivider(): LinearLayout =
        LinearLayout(requireContext()).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, dp(4))
            fun divider(): View = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.log_row_separator))
                layoutParams = LinearLayout.LayoutParams(0, dp(1), 1f)
            }
            addView(divider())
            addView(TextView(context).apply {
                text = "Previous"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.on_surface))
                setBackgroundColor(ContextCompat.getColor(context, R.color.window_background))
                setPadding(dp(8), 0, dp(8), 0)
            })
            addView(divider())
        }

    // Visible fields in the chosen order. The contents have their own column.
    private fun metadataValues(entry: NotificationLogEntry, settings: LogViewSettings): List<MetadataValue> =
        settings.order.filter { it in settings.visibleFields }.mapNotNull { field ->
            when (field) {
                // Fields follow the user's chosen order, and only visible ones are kept. Contents
                // map to null and are dropped, since they get their own column. Each kind of value
                // has its own text size.
                LogField.TIMESTAMP ->
                    MetadataValue(timestamp(entry.recordedAtEpochMillis, settings, entry.eventTimeZoneId), 12f, isTimestamp = true)
                LogField.APP_NAME -> MetadataValue(entry.appName, 15f, indented = true, bold = true)
                LogField.PACKAGE_NAME -> MetadataValue(entry.packageName, 12f, indented = true, breakBeforePeriods = true)
                LogField.ACTION -> MetadataValue(actionLabel(entry.action), 14f, indented = true)
                LogField.CONTENTS -> null
            }
        }

    /**
     * Unlike metadataValues, this also returns the contents; logRowView uses it to read them.
     */
    private fun fieldValue(field: LogField, entry: NotificationLogEntry, settings: LogViewSettings): String? =
        when (field) {
            LogField.TIMESTAMP -> timestamp(entry.recordedAtEpochMillis, settings, entry.eventTimeZoneId)
            LogField.APP_NAME -> entry.appName
            LogField.PACKAGE_NAME -> entry.packageName
            LogField.ACTION -> actionLabel(entry.action)
            LogField.CONTENTS -> entry.contents
        }

    /**
     * Known actions have fixed labels. Any other constant falls back to its enum name in sentence
     * case, so SOME_ACTION would read "Some action".
     */
    private fun actionLabel(action: NotificationAction): String = when (action) {
        NotificationAction.APPEARED -> "Appeared"
        NotificationAction.ALREADY_ACTIVE -> "Already active"
        NotificationAction.EDITED -> "Edited"
        NotificationAction.APP_CANCELLED -> "App cancelled"
        NotificationAction.APP_CANCELLED_ALL -> "App cancelled all"
        NotificationAction.USER_DISMISSED -> "User dismissed"
        NotificationAction.USER_DISMISSED_ALL -> "User dismissed all"
        NotificationAction.USER_CLICKED -> "User opened"
        else ->
            action.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /**
     * Folds the actions into the three groups that the display settings can hide: appearing,
     * edits, and every other action as disappearing.
     */
    private fun eventFor(action: NotificationAction): DisplayEvent = when (action) {
        NotificationAction.APPEARED, NotificationAction.ALREADY_ACTIVE -> DisplayEvent.APPEARING
        NotificationAction.EDITED -> DisplayEvent.EDITS
        else -> DisplayEvent.DISAPPEARING
    }

    /**
     * Asks NotificationManager whether the capture service is granted listener access; render uses
     * this to word the empty message.
     */
    private fun hasNotificationAccess(): Boolean =
        requireContext().getSystemService(NotificationManager::class.java)
            .isNotificationListenerAccessGranted(
                ComponentName(requireContext(), NotificationCaptureService::class.java),
            )

    // Shared by all rows. The column is never narrower than the widest timestamp;
    // beyond that it is clamped to 45% of the available width.
    private fun metadataColumnWidth(availableWidth: Int, rows: List<LogRow>, settings: LogViewSettings): Int {
        // Example at density 2 with timestamps 150 px wide, the widest value 400 px and 1000 px
        // available: the timestamp column is max(240, 150+32) = 240, the content width is max(240,
        // 400+32) = 432, and the cap is max(240, 450) = 450, giving 432. With 800 px available the
        // cap is 360, giving 360.
        val allMetadata = rows.flatMap { metadataValues(it.entry, settings) }
        val timestampWidth = allMetadata.filter { it.isTimestamp }
            .maxOfOrNull(::measuredWidth) ?: 0
        val metadataWidth = allMetadata.maxOfOrNull(::measuredWidth) ?: 0
        // Include the cell's horizontal padding on both sides.
        val timestampColumnWidth = maxOf(
            dp(MINIMUM_METADATA_COLUMN_DP),
            timestampWidth + dp(METADATA_INDENT_DP * 2),
        )
        val contentWidth = maxOf(
            timestampColumnWidth,
            metadataWidth + dp(METADATA_INDENT_DP * 2),
        )
        // A width of 0 or less means the list has not been measured, so no fraction can be
        // applied.
        return if (availableWidth <= 0) {
            contentWidth
        } else {
            minOf(
                contentWidth,
                maxOf(timestampColumnWidth, (availableWidth * MAXIMUM_METADATA_COLUMN_FRACTION).toInt()),
            )
        }
    }

    /**
     * Measures the text with the same size and weight the TextView will use, plus the extra indent
     * for indented values, so the column fits its widest value.
     */
    private fun measuredWidth(value: MetadataValue): Int =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(value.textSize)
            typeface = if (value.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }.measureText(value.text).toInt() + if (value.indented) dp(METADATA_INDENT_DP) else 0

    /**
     * A one-pixel-tall line with equal space above and below; the adapter hides it on the last
     * row.
     */
    private fun rowSeparator(): View =
        View(requireContext()).apply {
            background = ContextCompat.getDrawable(
                context,
                R.drawable.log_row_separator,
            )
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1),
            ).apply {
                topMargin = dp(ROW_SEPARATOR_MARGIN_DP)
                bottomMargin = dp(ROW_SEPARATOR_MARGIN_DP)
            }
        }

    /**
     * Formats with the entry's own time zone id, which may be null, and the current display
     * settings.
     */
    private fun timestamp(value: Long, settings: LogViewSettings, eventTimeZoneId: String?): String =
        TimestampFormatter.format(requireContext(), value, settings, eventTimeZoneId)

    /**
     * Returns true so the long click counts as handled and no tap follows it. The deletion itself
     * runs in the view lifecycle scope.
     */
    private fun showDeleteDialog(entryId: String): Boolean {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Delete this log?")
            .setMessage("This permanently removes this log and its copied image, if any.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    deleteLog(this@ViewLogsFragment, entryId)
                }
            }
            .show()
        return true
    }

    // Collapse preserves the reading position. Capture the row being collapsed and
    // the visible edge nearest it so that edge can be kept in place after layout.
    // If the row itself fills the viewport, center it.
    private fun captureCollapseAnchor(collapsingRow: View): CollapseAnchor? {
        // Each lookup can fail while the view is gone or the row is detached; a null result makes
        // toggle fall back to a plain highlight with no scroll correction.
        val binding = binding ?: return null
        val list = binding.logList
        val layoutManager = list.layoutManager as? LinearLayoutManager ?: return null

        val rowView = list.findContainingItemView(collapsingRow) ?: return null
        val rowPosition = list.getChildAdapterPosition(rowView)
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val firstView = layoutManager.findViewByPosition(firstVisible)
        val lastView = layoutManager.findViewByPosition(lastVisible)

        return when {
            // Only rows that touch an edge of the viewport get an anchor: a row filling the whole
            // viewport is centred, a row at the top keeps the last visible item's bottom edge, and
            // a row at the bottom keeps the first visible item's top edge. Rows in the middle need
            // none.
            firstVisible == rowPosition && lastVisible == rowPosition ->
                CollapseAnchor.CENTER_COLLAPSED_ROW(rowPosition)
            firstVisible == rowPosition && lastView != null -> {
                // The offset is how far the last item reaches past the bottom: a bottom of 1900 in
                // a list 1800 tall gives 100.
                CollapseAnchor.KEEP_BOTTOM_EDGE(lastVisible, lastView.bottom - list.height)
            }
            lastVisible == rowPosition && firstView != null ->
                CollapseAnchor.KEEP_TOP_EDGE(firstVisible, firstView.top)
            else -> null
        }
    }

    private fun restoreCollapseAnchor(anchor: CollapseAnchor, afterRestore: () -> Unit) {
        // Returns without calling afterRestore when the view or layout manager is gone, so no
        // highlight runs either.
        val binding = binding ?: return
        val list = binding.logList
        val layoutManager = list.layoutManager as? LinearLayoutManager ?: return

        // After the collapsed layout is measured, scroll so the captured edge stays in place.
        list.doOnPreDraw {
            when (anchor) {
                is CollapseAnchor.CENTER_COLLAPSED_ROW -> {
                    // For a list 1800 px tall and a collapsed row 600 px tall the offset is 600,
                    // which centres it; a row taller than the list is aligned to the top.
                    val rowHeight = layoutManager.findViewByPosition(anchor.position)?.height ?: 0
                    layoutManager.scrollToPositionWithOffset(
                        anchor.position,
                        ((list.height - rowHeight) / 2).coerceAtLeast(0),
                    )
                }
                is CollapseAnchor.KEEP_TOP_EDGE ->
                    layoutManager.scrollToPositionWithOffset(anchor.position, anchor.offset)
                is CollapseAnchor.KEEP_BOTTOM_EDGE -> {
                    val view = layoutManager.findViewByPosition(anchor.position)
                    if (view != null) {
                        // Continuing the bottom-edge example, if the last item now ends at 1500
                        // the list scrolls by 1500 - 1800 - 100 = -400, which brings its bottom
                        // back to 1900.
                        list.scrollBy(0, view.bottom - list.height - anchor.offset)
                    }
                }
            }
            afterRestore()
        }
    }

    // Briefly tints the row with the primary color and fades it back out.
    private fun highlightCollapsedRow(row: View) {
        // The row may have been recycled or removed during the restore, so a detached view is
        // skipped.
        if (!row.isAttachedToWindow) return
        val primary = ContextCompat.getColor(row.context, R.color.primary)
        // Both colors share the primary RGB and differ only in alpha, so the animation fades the
        // tint rather than shifting hue.
        val startColor = Color.argb(
            COLLAPSE_HIGHLIGHT_ALPHA,
            Color.red(primary),
            Color.green(primary),
            Color.blue(primary),
        )
        val endColor = Color.argb(
            0,
            Color.red(primary),
            Color.green(primary),
            Color.blue(primary),
        )
        row.setBackgroundColor(startColor)
        // When the fade ends the background is removed instead of being left fully transparent.
        ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor).apply {
            duration = COLLAPSE_HIGHLIGHT_DURATION_MILLIS
            addUpdateListener { row.setBackgroundColor(it.animatedValue as Int) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    row.background = null
                }
            })
        }.start()
    }

    /**
     * Converts dp to pixels and truncates: at a density of 2.75, 6 dp is 16.5 and becomes 16.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Returns pixels as a Float, respecting the user's font scale, for TextPaint measurement.
     */
    private fun sp(value: Float) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            value,
            resources.displayMetrics,
        )

    /**
     * One line of the metadata column, with the flags that control its padding, weight, wrapping
     * and whether it counts as a timestamp for the column width.
     */
    private data class MetadataValue(
        val text: String,
        val textSize: Float,
        val indented: Boolean = false,
        val bold: Boolean = false,
        val breakBeforePeriods: Boolean = false,
        val isTimestamp: Boolean = false,
    )

    /**
     * Which edge to hold steady when a row collapses, keyed by the adapter position of the item
     * that is read back after layout.
     */
    internal sealed interface CollapseAnchor {
        val position: Int

        data class CENTER_COLLAPSED_ROW(override val position: Int) : CollapseAnchor
        data class KEEP_TOP_EDGE(override val position: Int, val offset: Int) : CollapseAnchor
        data class KEEP_BOTTOM_EDGE(override val position: Int, val offset: Int) : CollapseAnchor
    }

    /**
     * Keeps its own copy of the rows, settings and column width from the last submit, and builds
     * row views from those on each bind.
     */
    private inner class LogAdapter : RecyclerView.Adapter<LogAdapter.Holder>() {
        private var rows: List<LogRow> = emptyList()
        private var settings = LogViewSettings()
        private var metadataWidth = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Keep one reusable row slot. Filling it in onBindViewHolder lets
            // RecyclerView recycle views as logs are loaded and scrolled.
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val content = LinearLayout(parent.context)
            row.addView(content)
            row.addView(rowSeparator())
            return Holder(row, content)
        }

        /**
         * Each bind throws away the previous row view and builds a new one, so a recycled holder
         * never shows stale contents or expansion state.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.content.removeAllViews()
            // The separator is hidden only at the last position, so the last row loaded so far has
            // no line below it.
            holder.content.addView(logRowView(rows[position], settings, metadataWidth))
            // Show separators between entries, not after the final loaded entry.
            holder.separator.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int = rows.size

        /**
         * Stores the new data before diffing, so binds triggered by the dispatched updates already
         * read the new rows. Items match by entry id, and contents compare whole LogRow values.
         */
        fun submit(rows: List<LogRow>, settings: LogViewSettings, metadataWidth: Int) {
            val oldRows = this.rows
            this.rows = rows
            this.settings = settings
            this.metadataWidth = metadataWidth
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldRows.size

                override fun getNewListSize(): Int = rows.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldRows[oldItemPosition].entry.id == rows[newItemPosition].entry.id

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldRows[oldItemPosition] == rows[newItemPosition]
            }).dispatchUpdatesTo(this)
            // Settings can affect per-row layout even when the entry identity is
            // unchanged. Rebind existing rows too, but still let DiffUtil preserve items.
            notifyItemRangeChanged(0, itemCount)
        }

        inner class Holder(val root: LinearLayout, val content: LinearLayout) : RecyclerView.ViewHolder(root) {
            /**
             * Relies on onCreateViewHolder adding the content first and the separator second.
             */
            val separator: View get() = root.getChildAt(1)
        }
    }

    /**
     * Wraps one log entry; data class equality compares the entry, which drives the adapter's
     * contents check.
     */
    internal data class LogRow(
        val entry: NotificationLogEntry,
    )

    /**
     * An app name with its package name.
     */
    internal data class LoggedApp(val name: String, val packageName: String)

    internal companion object {
        const val PAGE_SIZE = 80
        const val LOAD_MORE_THRESHOLD_DP = 480
        const val SCROLL_TO_TOP_THRESHOLD_DP = 120
        const val CELL_HORIZONTAL_PADDING_DP = 8
        const val CELL_VERTICAL_PADDING_DP = 6
        const val COLUMN_GAP_DP = 6
        const val MINIMUM_METADATA_COLUMN_DP = 120
        /**
         * The share of the list width the metadata column may take, unless the widest timestamp
         * needs more.
         */
        const val MAXIMUM_METADATA_COLUMN_FRACTION = 0.45f
        const val METADATA_INDENT_DP = 8

        const val ROW_SEPARATOR_MARGIN_DP = 4
        const val COLLAPSE_HIGHLIGHT_DURATION_MILLIS = 450L

        /**
         * Alpha out of 255 for the start of the collapse highlight, roughly one fifth opacity.
         */
        const val COLLAPSE_HIGHLIGHT_ALPHA = 52

        const val IMAGE_VIEWER_TAG = "image-viewer"
    }
}
