/*
 * A Runnable that invokes the supplied highlight callback each time it runs.
 */
package se.alvolix.notificationlog

import android.view.View

private class HighlightOnPreDraw(
    private val target: View,
    private val highlight: () -> Unit,
) : Runnable {
    override fun run() {
        highlight()
    }
}
