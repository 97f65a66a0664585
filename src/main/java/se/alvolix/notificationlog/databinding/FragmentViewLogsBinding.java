/*
 * Binds the log-list layout, giving typed access to its empty-state text, list, pull-to-refresh
 * container and scroll-to-top button. It follows the same flow as the settings binding: inflate
 * builds the tree, and bind checks all four children by ID before constructing the object.
 * Otherwise bind throws, naming the first absent ID.
 */
package se.alvolix.notificationlog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import se.alvolix.notificationlog.R;

/**
 * {@link ViewBinding} for {@code fragment_view_logs.xml}.
 */
public final class FragmentViewLogsBinding implements ViewBinding {
  /**
   * Private root, typed FrameLayout, handed out by getRoot for use as the fragment's view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final RecyclerView logList;

  @NonNull
  public final SwipeRefreshLayout logsRefresh;

  @NonNull
  public final FloatingActionButton scrollToTop;

  private FragmentViewLogsBinding(@NonNull FrameLayout rootView, @NonNull TextView emptyView,
      @NonNull RecyclerView logList, @NonNull SwipeRefreshLayout logsRefresh,
      @NonNull FloatingActionButton scrollToTop) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.logList = logList;
    this.logsRefresh = logsRefresh;
    this.scrollToTop = scrollToTop;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentViewLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentViewLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the returned root is the layout itself. Attaching happens by hand only
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_view_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentViewLogsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so on break it names the first missing view in the order
    // empty_view, log_list, logs_refresh, scroll_to_top.
    missingId: {
      id = R.id.empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.log_list;
      RecyclerView logList = ViewBindings.findChildViewById(rootView, id);
      if (logList == null) {
        break missingId;
      }

      id = R.id.logs_refresh;
      SwipeRefreshLayout logsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (logsRefresh == null) {
        break missingId;
      }

      id = R.id.scroll_to_top;
      FloatingActionButton scrollToTop = ViewBindings.findChildViewById(rootView, id);
      if (scrollToTop == null) {
        break missingId;
      }

      // All four children were found; the root must be a FrameLayout or this cast throws.
      return new FragmentViewLogsBinding((FrameLayout) rootView, emptyView, logList, logsRefresh,
          scrollToTop);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException carrying the resource name, for example one ending in
    // id/log_list when the list is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
