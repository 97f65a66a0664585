/*
 * Removes a row's background when the animation it listens to ends, clearing any temporary
 * highlight.
 */
package se.alvolix.notificationlog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

private class HighlightCollapsedRow(
    private val row: View,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        row.background = null
    }
}
