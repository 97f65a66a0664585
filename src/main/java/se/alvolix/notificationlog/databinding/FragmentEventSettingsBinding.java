/*
 * Wraps fragment_event_settings: a LinearLayout root holding a RecyclerView list, a loading
 * LinearLayout, a SwipeRefreshLayout and three SwitchMaterial toggles. Both inflate overloads end
 * in bind, which finds each of the six views by ID under the root. bind either builds the binding
 * or throws NullPointerException naming the first view not found, so the public fields are never
 * null on a returned instance.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import se.alvolix.notificationlog.R;

public final class FragmentEventSettingsBinding implements ViewBinding {

  private final LinearLayout rootView;
  public final RecyclerView appList;
  public final LinearLayout appListLoading;
  public final SwipeRefreshLayout appListRefresh;
  public final SwitchMaterial appRuleToggle;
  public final SwitchMaterial onlySeenToggle;
  public final SwitchMaterial seenFirstToggle;

  private FragmentEventSettingsBinding(
      LinearLayout rootView,
      RecyclerView appList,
      LinearLayout appListLoading,
      SwipeRefreshLayout appListRefresh,
      SwitchMaterial appRuleToggle,
      SwitchMaterial onlySeenToggle,
      SwitchMaterial seenFirstToggle) {
    this.rootView = rootView;
    this.appList = appList;
    this.appListLoading = appListLoading;
    this.appListRefresh = appListRefresh;
    this.appRuleToggle = appRuleToggle;
    this.onlySeenToggle = onlySeenToggle;
    this.seenFirstToggle = seenFirstToggle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent and false, so the inflated root gets no layout params from a
   * parent and stays detached.
   */
  public static FragmentEventSettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * addView runs only after inflation and only when attachToParent is true. Passing true with a
   * null parent fails at that call.
   */
  public static FragmentEventSettingsBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_event_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentEventSettingsBinding bind(View rootView) {
    int id;
    // id is reassigned before every lookup and read only after a break, so at the throw it always
    // holds the ID whose lookup returned null.
    missingId: {
      id = R.id.app_list;
      RecyclerView appList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.app_list_loading;
      LinearLayout appListLoading = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (appListLoading == null) {
        break missingId;
      }

      id = R.id.app_list_refresh;
      SwipeRefreshLayout appListRefresh =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (appListRefresh == null) {
        break missingId;
      }

      // The three toggles are looked up one after another. If, say, app_rule_toggle is present but
      // only_seen_toggle is not, the message names only_seen_toggle and seen_first_toggle is never
      // searched.
      id = R.id.app_rule_toggle;
      SwitchMaterial appRuleToggle = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (appRuleToggle == null) {
        break missingId;
      }

      id = R.id.only_seen_toggle;
      SwitchMaterial onlySeenToggle = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (onlySeenToggle == null) {
        break missingId;
      }

      id = R.id.seen_first_toggle;
      SwitchMaterial seenFirstToggle =
          (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (seenFirstToggle == null) {
        break missingId;
      }

      return new FragmentEventSettingsBinding((LinearLayout) rootView, appList, appListLoading,
          appListRefresh, appRuleToggle, onlySeenToggle, seenFirstToggle);
    }
    // getResourceName turns the numeric ID into its package:id/name form, so the message shows
    // which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
