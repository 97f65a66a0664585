/*
 * Wraps fragment_log_display: a ScrollView root with two LinearLayout containers, event_toggles
 * and field_toggles, which bind looks up by ID and requires to be present.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.alvolix.notificationlog.R;

public final class FragmentLogDisplayBinding implements ViewBinding {

  private final ScrollView rootView;
  public final LinearLayout eventToggles;
  public final LinearLayout fieldToggles;

  private FragmentLogDisplayBinding(
      ScrollView rootView,
      LinearLayout eventToggles,
      LinearLayout fieldToggles) {
    this.rootView = rootView;
    this.eventToggles = eventToggles;
    this.fieldToggles = fieldToggles;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static FragmentLogDisplayBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentLogDisplayBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentLogDisplayBinding bind(View rootView) {
    int id;
    // event_toggles is checked first, so if both containers are missing the exception names
    // event_toggles. If only field_toggles is missing, id has already moved on to it before the
    // break.
    missingId: {
      id = R.id.event_toggles;
      LinearLayout eventToggles = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (eventToggles == null) {
        break missingId;
      }

      id = R.id.field_toggles;
      LinearLayout fieldToggles = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldToggles == null) {
        break missingId;
      }

      // The ScrollView cast is the last check and throws ClassCastException for any other root
      // type.
      return new FragmentLogDisplayBinding((ScrollView) rootView, eventToggles, fieldToggles);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
