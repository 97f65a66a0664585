/*
 * Scrolls the list so an anchored row moves back to its chosen place, then runs a follow-up
 * callback.
 */
package se.alvolix.notificationlog

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import se.alvolix.notificationlog.databinding.FragmentViewLogsBinding

private class RestoreCollapseAnchorOnPreDraw(
    private val target: View,
    private val fragment: ViewLogsFragment,
    private val currentBinding: FragmentViewLogsBinding,
    private val manager: LinearLayoutManager,
    private val anchor: ViewLogsFragment.CollapseAnchor,
    private val list: RecyclerView,
    private val afterRestore: () -> Unit,
) : Runnable {
    override fun run() {
        // A replaced binding means these views are stale, so nothing is scrolled.
        if (fragment.binding !== currentBinding) return
        // The anchored row may not be laid out, and then nothing can be measured.
        val row = manager.findViewByPosition(anchor.position) ?: return
        // For example, a centered row with top 900 and height 200 in a 1000-pixel list gives 1000
        // − 500 = 500.
        val delta =
                when (anchor) {
                    is ViewLogsFragment.CollapseAnchor.CENTER_COLLAPSED_ROW ->
                            (row.top + row.height / 2) - (list.height / 2)

                    is ViewLogsFragment.CollapseAnchor.KEEP_TOP_EDGE ->
                            row.top - anchor.offset

                    is ViewLogsFragment.CollapseAnchor.KEEP_BOTTOM_EDGE ->
                            row.bottom - list.height - anchor.offset
                }
        list.scrollBy(0, delta)
        // Runs only after a scroll, never on the early returns above.
        afterRestore()
    }
}
