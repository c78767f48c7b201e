/*
 * Holds typed references to the views of the multiple-devices setup resume layout. The layout has
 * a collapsing app bar with toolbar and a device image, a RecyclerView inside a
 * SwipeRefreshLayout, and a FrameLayout for an empty state. Both inflate overloads build the tree
 * and pass it to bind, which finds each descendant by ID and hands them to the private
 * constructor. The root CoordinatorLayout is held in both the private rootView_ and the public
 * rootView, which are the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivitySbbMultipleDevicesSetupResumeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final FrameLayout emptyStateLayout;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Filled with the root view itself rather than found by ID, so it matches getRoot().
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Argument order must match bind's call: the first parameter is stored as rootView_ and the
   * sixth as rootView, and both are the root.
   */
  private ActivitySbbMultipleDevicesSetupResumeBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull ImageView deviceImageView,
      @NonNull FrameLayout emptyStateLayout, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.deviceImageView = deviceImageView;
    this.emptyStateLayout = emptyStateLayout;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivitySbbMultipleDevicesSetupResumeBinding inflate(
      @NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without container-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySbbMultipleDevicesSetupResumeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated root is returned even when a parent is given; that
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_sbb_multiple_devices_setup_resume, parent, false
    );
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySbbMultipleDevicesSetupResumeBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // id is set before each lookup, so after an early break it holds the failed ID. The lookup
      // order sets which missing view is reported first.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.emptyStateLayout;
      FrameLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast sits between the recyclerView and swipeRefreshLayout lookups. A root that is not
      // a CoordinatorLayout throws ClassCastException here, before later views are checked.
      CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      // The cast first argument and rootView_ are one object, so getRoot() equals the public
      // rootView.
      return new ActivitySbbMultipleDevicesSetupResumeBinding((CoordinatorLayout) rootView, appBar,
          deviceImageView, emptyStateLayout, recyclerView, rootView_, swipeRefreshLayout, toolbar,
          toolbarLayout);
    }
    // getResourceName gives the resource name for the integer ID, so the message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
