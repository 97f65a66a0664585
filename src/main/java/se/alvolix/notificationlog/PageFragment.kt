/*
 * Shows one page whose title string resource arrives through the fragment arguments, so the title
 * is restored when the fragment is recreated. The title can be hidden while the view exists.
 */
package se.alvolix.notificationlog

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import se.alvolix.notificationlog.databinding.FragmentPageBinding

class PageFragment : Fragment(R.layout.fragment_page) {
    private var binding: FragmentPageBinding? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentPageBinding.bind(view)
        binding?.pageTitle?.setText(requireArguments().getInt(ARG_TITLE))
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TITLE = "title"
        fun newInstance(@StringRes titleRes: Int) = PageFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TITLE, titleRes) }
        }
    }

    fun setPageTitleVisible(visible: Boolean) {
        // Does nothing before the view is created or after it is destroyed, since binding is null
        // then.
        binding?.pageTitle?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
