/*
 * Holds typed references to the manage-sidekicks layout: its toolbar, refresh layout, list, link
 * button and the empty-state group with its title, description and button. bind walks the eight
 * IDs in a fixed order and stops at the first one it cannot find, reporting its resource name. If
 * every view is found, it returns an instance. A lookup checks only that a view exists under the
 * root, not that it is visible, so a hidden empty-state group still satisfies bind.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_manage_sidekicks.
 */
public final class ActivityManageSidekicksBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that class; a root of another class
   * throws a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyStateDescriptionTextView;

  @NonNull
  public final AppCompatButton emptyStateLinkButton;

  @NonNull
  public final TextView emptyStateTitleTextView;

  /**
   * The container for the three empty-state views, which are also bound separately, so a caller
   * can reach them directly without searching inside this group.
   */
  @NonNull
  public final LinearLayout emptyStateView;

  @NonNull
  public final AppCompatButton linkSidekickButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after all eight views have been checked for null.
   */
  private ActivityManageSidekicksBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyStateDescriptionTextView,
      @NonNull AppCompatButton emptyStateLinkButton, @NonNull TextView emptyStateTitleTextView,
      @NonNull LinearLayout emptyStateView, @NonNull AppCompatButton linkSidekickButton,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.emptyStateDescriptionTextView = emptyStateDescriptionTextView;
    this.emptyStateLinkButton = emptyStateLinkButton;
    this.emptyStateTitleTextView = emptyStateTitleTextView;
    this.emptyStateView = emptyStateView;
    this.linkSidekickButton = linkSidekickButton;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageSidekicksBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching; the caller places getRoot() wherever it is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageSidekicksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, so root is the inflated layout itself; it is attached
    // by hand below, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_manage_sidekicks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageSidekicksBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each of the eight lookups, so it always holds the ID being tried; if
    // the toolbar is missing, the seven lookups before it succeed and the exception names the
    // toolbar, the last ID in the order.
    missingId: {
      id = R.id.emptyStateDescriptionTextView;
      TextView emptyStateDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.emptyStateLinkButton;
      AppCompatButton emptyStateLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLinkButton == null) {
        break missingId;
      }

      id = R.id.emptyStateTitleTextView;
      TextView emptyStateTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTitleTextView == null) {
        break missingId;
      }

      id = R.id.emptyStateView;
      LinearLayout emptyStateView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateView == null) {
        break missingId;
      }

      id = R.id.linkSidekickButton;
      AppCompatButton linkSidekickButton = ViewBindings.findChildViewById(rootView, id);
      if (linkSidekickButton == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Every argument here is non-null, because any null lookup would have left the block before
      // this point.
      return new ActivityManageSidekicksBinding((LinearLayout) rootView,
          emptyStateDescriptionTextView, emptyStateLinkButton, emptyStateTitleTextView,
          emptyStateView, linkSidekickButton, recyclerView, refreshLayout, toolbar);
    }
    // Resolves the failing integer ID to its resource name, so the NullPointerException message
    // identifies the view in a readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
