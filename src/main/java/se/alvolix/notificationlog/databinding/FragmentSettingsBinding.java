/*
 * Wraps the settings layout so callers reach its seven widgets through typed final fields instead
 * of repeated lookups. Either inflate overload builds the view tree and hands its root to bind.
 * bind looks up every required child by ID and builds the binding only once all of them are found.
 * A fragment typically keeps the result and returns getRoot() as its view. A missing child stops
 * binding with an exception that names its ID.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import se.alvolix.notificationlog.R;

/**
 * {@link ViewBinding} for {@code fragment_settings.xml}.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed only through getRoot. It is typed as ScrollView
   * so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchMaterial appLock;

  @NonNull
  public final Button clearLogs;

  @NonNull
  public final Button exportLogs;

  @NonNull
  public final EditText imageLimitMib;

  @NonNull
  public final EditText logLimitMib;

  @NonNull
  public final Button notificationAccess;

  @NonNull
  public final Button saveStorageLimits;

  /**
   * Private so every instance comes from bind, which has already checked that each argument is
   * non-null.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull SwitchMaterial appLock,
      @NonNull Button clearLogs, @NonNull Button exportLogs, @NonNull EditText imageLimitMib,
      @NonNull EditText logLimitMib, @NonNull Button notificationAccess,
      @NonNull Button saveStorageLimits) {
    this.rootView = rootView;
    this.appLock = appLock;
    this.clearLogs = clearLogs;
    this.exportLogs = exportLogs;
    this.imageLimitMib = imageLimitMib;
    this.logLimitMib = logLimitMib;
    this.notificationAccess = notificationAccess;
    this.saveStorageLimits = saveStorageLimits;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, so the root's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so bind receives the layout root itself rather than the parent;
    // any attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, or addView is called on
    // null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each step stores its ID in id before the lookup. A break therefore leaves id
    // holding the ID of the first missing view, in the order checked, for the error after the
    // block.
    missingId: {
      id = R.id.app_lock;
      SwitchMaterial appLock = ViewBindings.findChildViewById(rootView, id);
      if (appLock == null) {
        break missingId;
      }

      id = R.id.clear_logs;
      Button clearLogs = ViewBindings.findChildViewById(rootView, id);
      if (clearLogs == null) {
        break missingId;
      }

      id = R.id.export_logs;
      Button exportLogs = ViewBindings.findChildViewById(rootView, id);
      if (exportLogs == null) {
        break missingId;
      }

      id = R.id.image_limit_mib;
      EditText imageLimitMib = ViewBindings.findChildViewById(rootView, id);
      if (imageLimitMib == null) {
        break missingId;
      }

      id = R.id.log_limit_mib;
      EditText logLimitMib = ViewBindings.findChildViewById(rootView, id);
      if (logLimitMib == null) {
        break missingId;
      }

      id = R.id.notification_access;
      Button notificationAccess = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccess == null) {
        break missingId;
      }

      id = R.id.save_storage_limits;
      Button saveStorageLimits = ViewBindings.findChildViewById(rootView, id);
      if (saveStorageLimits == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast assumes the layout root is a
      // ScrollView and throws ClassCastException otherwise.
      return new FragmentSettingsBinding((ScrollView) rootView, appLock, clearLogs, exportLogs,
          imageLimitMib, logLimitMib, notificationAccess, saveStorageLimits);
    }
    // Turns the numeric ID into its package:type/entry resource name so the message says which
    // view is absent, for example one ending in id/clear_logs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
