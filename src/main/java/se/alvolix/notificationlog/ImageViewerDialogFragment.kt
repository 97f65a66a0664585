package se.alvolix.notificationlog

import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.alvolix.notificationlog.data.EncryptedImageStore

/** Shows one stored notification picture. */
class ImageViewerDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val imageView = ImageView(requireContext()).apply {
            adjustViewBounds = true
            contentDescription = "Notification image"
        }
        val imageId = requireArguments().getString(ARG_IMAGE_ID)!!
        val appContext = requireContext().applicationContext
        lifecycleScope.launch {
            // A missing or undecodable image leaves the dialog empty.
            val bitmap = withContext(Dispatchers.IO) {
                EncryptedImageStore(appContext).read(imageId)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
            imageView.setImageBitmap(bitmap)
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setView(imageView)
            .setPositiveButton("Close", null)
            .create()
    }

    companion object {
        private const val ARG_IMAGE_ID = "image_id"

        /** The id travels in the arguments, which survive the fragment's recreation. */
        fun newInstance(imageId: String) = ImageViewerDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_IMAGE_ID, imageId) }
        }
    }
}
