/*
 * Reads a stored image by id and decodes it off the main thread. It then appends the image to a
 * notification's contents container, and tapping it opens a viewer dialog for the same id.
 */
package se.alvolix.notificationlog

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import se.alvolix.notificationlog.data.EncryptedImageStore

internal suspend fun loadImage(
    contentsContainer: LinearLayout,
    appContext: Context,
    imageId: String,
    fragment: ViewLogsFragment,
) {
    val bitmap = withContext(Dispatchers.IO) {
        val bytes = EncryptedImageStore(appContext).read(imageId)
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    // Skip when the container was detached during the read, or when the bytes were missing or
    // could not be decoded.
    if (!contentsContainer.isAttachedToWindow || bitmap == null) {
        return
    }
    contentsContainer.addView(
            ImageView(contentsContainer.context).apply {
                setImageBitmap(bitmap)
                adjustViewBounds = true
                maxHeight = fragment.dp(240)
                contentDescription = "Notification image"
                setPadding(0, fragment.dp(4), 0, 0)
                setOnClickListener {
                    // parentFragmentManager throws when the fragment is not attached, so a late
                    // tap does nothing.
                    if (fragment.isAdded) {
                        ImageViewerDialogFragment.newInstance(imageId)
                                .show(fragment.parentFragmentManager, ViewLogsFragment.IMAGE_VIEWER_TAG)
                    }
                }
            },
    )
}
