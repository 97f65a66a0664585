/*
 * Tells DiffUtil how the previous row list maps onto the new one.
 */
package se.alvolix.notificationlog

import androidx.recyclerview.widget.DiffUtil

private class LogDiff(
    private val previous: List<ViewLogsFragment.LogRow>,
    private val rows: List<ViewLogsFragment.LogRow>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = previous.size

    override fun getNewListSize(): Int = rows.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Rows count as the same item when their entries share an id, and areContentsTheSame then
        // compares whole rows by equality.
        return previous[oldItemPosition].entry.id == rows[newItemPosition].entry.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return previous[oldItemPosition] == rows[newItemPosition]
    }
}
