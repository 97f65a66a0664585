/*
 * Wraps fragment_page, a ScrollView root holding a single TextView looked up by the page_title ID.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.alvolix.notificationlog.R;

public final class FragmentPageBinding implements ViewBinding {

  private final ScrollView rootView;
  public final TextView pageTitle;

  private FragmentPageBinding(ScrollView rootView, TextView pageTitle) {
    this.rootView = rootView;
    this.pageTitle = pageTitle;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static FragmentPageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentPageBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With only one required view, bind uses a plain if instead of a labeled block. A missing title
   * throws NullPointerException naming page_title, and a root that is not a ScrollView throws
   * ClassCastException at the cast.
   */
  public static FragmentPageBinding bind(View rootView) {
    int id = R.id.page_title;
    TextView pageTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
    if (pageTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FragmentPageBinding((ScrollView) rootView, pageTitle);
  }
}
