/*
 * Wraps the drawer_header layout, whose root LinearLayout is the only view it exposes, through the
 * same inflate-then-bind path as the other bindings.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import se.alvolix.notificationlog.R;

public final class DrawerHeaderBinding implements ViewBinding {

  private final LinearLayout rootView;

  private DrawerHeaderBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DrawerHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DrawerHeaderBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.drawer_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * There are no child IDs to look up, so the only checks are this explicit null test on the root
   * and the LinearLayout cast below, which throws ClassCastException for any other root type.
   */
  public static DrawerHeaderBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new DrawerHeaderBinding((LinearLayout) rootView);
  }
}
