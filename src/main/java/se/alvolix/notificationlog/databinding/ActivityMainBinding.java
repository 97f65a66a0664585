/*
 * Wraps the activity_main layout: it inflates the layout or takes an already inflated root, looks
 * up six required descendant views by ID, and keeps them with the root in final fields. Both
 * inflate overloads hand their result to bind. bind either returns a fully populated binding or
 * throws, so a returned instance never holds a null view. The toolbar, the two navigation views,
 * the drawer layout, the content frame and the lock overlay are all reached through this one
 * object.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import se.alvolix.notificationlog.R;
import se.alvolix.notificationlog.SafeInsetDrawerLayout;

public final class ActivityMainBinding implements ViewBinding {

  private final FrameLayout rootView;
  public final FrameLayout contentFrame;
  public final SafeInsetDrawerLayout drawerLayout;
  public final LinearLayout lockOverlay;
  public final NavigationView navViewDrawer;
  public final NavigationView navViewPermanent;
  public final MaterialToolbar toolbar;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked each
   * view for null.
   */
  private ActivityMainBinding(
      FrameLayout rootView,
      FrameLayout contentFrame,
      SafeInsetDrawerLayout drawerLayout,
      LinearLayout lockOverlay,
      NavigationView navViewDrawer,
      NavigationView navViewPermanent,
      MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.drawerLayout = drawerLayout;
    this.lockOverlay = lockOverlay;
    this.navViewDrawer = navViewDrawer;
    this.navViewPermanent = navViewPermanent;
    this.toolbar = toolbar;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent with attachToRoot set to false lets parent supply layout params
   * without adding the view to it. The add happens only when attachToParent is true, and that
   * needs a non-null parent.
   */
  public static ActivityMainBinding inflate(
      LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    int id;
    // Each step sets id before its lookup, so a break out of this labeled block leaves id naming
    // the first missing view. Checks run in field order, so if content_frame and drawer_layout are
    // both absent, content_frame is the one reported.
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.drawer_layout;
      SafeInsetDrawerLayout drawerLayout =
          (SafeInsetDrawerLayout) ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.lock_overlay;
      LinearLayout lockOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }

      id = R.id.nav_view_drawer;
      NavigationView navViewDrawer = (NavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navViewDrawer == null) {
        break missingId;
      }

      id = R.id.nav_view_permanent;
      NavigationView navViewPermanent =
          (NavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navViewPermanent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a FrameLayout. The
      // child casts above fail the same way for a view of another type.
      return new ActivityMainBinding((FrameLayout) rootView, contentFrame, drawerLayout,
          lockOverlay, navViewDrawer, navViewPermanent, toolbar);
    }
    // For example, with drawer_layout absent the block breaks with id at R.id.drawer_layout, and
    // getResourceName returns it in package:id/drawer_layout form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
