/*
 * Wraps fragment_filter_logging, whose root is a ScrollView, exposing two LinearLayout groups and
 * two SwitchMaterial switches found by ID. inflate builds the view tree from the layout and hands
 * it to bind. bind checks the four views in order and stops at the first one that is absent.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import se.alvolix.notificationlog.R;

public final class FragmentFilterLoggingBinding implements ViewBinding {

  private final ScrollView rootView;
  public final LinearLayout contentToggles;
  public final LinearLayout eventToggles;
  public final SwitchMaterial groupSummaries;
  public final SwitchMaterial routineUpdates;

  private FragmentFilterLoggingBinding(
      ScrollView rootView,
      LinearLayout contentToggles,
      LinearLayout eventToggles,
      SwitchMaterial groupSummaries,
      SwitchMaterial routineUpdates) {
    this.rootView = rootView;
    this.contentToggles = contentToggles;
    this.eventToggles = eventToggles;
    this.groupSummaries = groupSummaries;
    this.routineUpdates = routineUpdates;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static FragmentFilterLoggingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, if given, is used only to build layout params during inflation. It receives the root
   * only when attachToParent is true.
   */
  public static FragmentFilterLoggingBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_filter_logging, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentFilterLoggingBinding bind(View rootView) {
    int id;
    // Breaking out of this labeled block skips the constructor call and falls through to the throw
    // below, with id still set to the view that was missing.
    missingId: {
      id = R.id.content_toggles;
      LinearLayout contentToggles = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentToggles == null) {
        break missingId;
      }

      id = R.id.event_toggles;
      LinearLayout eventToggles = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (eventToggles == null) {
        break missingId;
      }

      id = R.id.group_summaries;
      SwitchMaterial groupSummaries = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (groupSummaries == null) {
        break missingId;
      }

      id = R.id.routine_updates;
      SwitchMaterial routineUpdates = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (routineUpdates == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here even when all four children
      // were found.
      return new FragmentFilterLoggingBinding((ScrollView) rootView, contentToggles, eventToggles,
          groupSummaries, routineUpdates);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
