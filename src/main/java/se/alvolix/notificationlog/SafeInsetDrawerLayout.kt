/*
 * Clips child drawing to the horizontal band between the left and right safe insets; when both
 * insets are zero it draws normally.
 */
package se.alvolix.notificationlog

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.drawerlayout.widget.DrawerLayout

/**
 * A DrawerLayout whose children are not drawn within the left and right safe-inset bands.
 */
class SafeInsetDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DrawerLayout(context, attrs, defStyleAttr) {
    private var safeInsetLeft = 0
    private var safeInsetRight = 0

    fun setDrawerSafeInsets(left: Int, right: Int) {
        // Negative insets count as zero, and an unchanged pair skips the redraw.
        val safeLeft = left.coerceAtLeast(0)
        val safeRight = right.coerceAtLeast(0)
        if (safeInsetLeft == safeLeft && safeInsetRight == safeRight) return
        safeInsetLeft = safeLeft
        safeInsetRight = safeRight
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (safeInsetLeft == 0 && safeInsetRight == 0) {
            super.dispatchDraw(canvas)
            return
        }

        val clipLeft = safeInsetLeft
        // Kept at least clipLeft so the rect is never inverted. For example, width 100 with insets
        // 60 and 50 gives an empty clip from 60 to 60.
        val clipRight = (width - safeInsetRight).coerceAtLeast(clipLeft)
        val saveCount = canvas.save()
        canvas.clipRect(clipLeft, 0, clipRight, height)
        // The finally block restores the canvas even if a child's drawing throws.
        try {
            super.dispatchDraw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }
}
