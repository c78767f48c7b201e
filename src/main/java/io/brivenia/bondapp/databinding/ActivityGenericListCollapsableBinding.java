/*
 * Holds typed, non-null references to every required view of the collapsing-toolbar list layout,
 * obtained either by inflating that layout or by binding a tree that already exists. Both inflate
 * overloads funnel into bind, which looks up each id beneath the root and constructs the object
 * only when all are found; otherwise it throws NullPointerException carrying the missing id's
 * resource name. The root appears twice, as getRoot() and as the rootView field, and all fields
 * are final, so a binding stays tied to the tree it was built from.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_generic_list_collapsable.
 */
public final class ActivityGenericListCollapsableBinding implements ViewBinding {
  /**
   * Returned by getRoot(); bind fills it and rootView with one and the same cast root.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final AppCompatButton bottomButton;

  @NonNull
  public final FrameLayout emptyStateLayout;

  @NonNull
  public final View gradientOverlayView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Same object as getRoot(): the layout root carries this id.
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
   * Private, so instances come only from bind, which has already rejected any null view; the
   * constructor itself checks nothing.
   */
  private ActivityGenericListCollapsableBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull ImageView bannerImageView,
      @NonNull AppCompatButton bottomButton, @NonNull FrameLayout emptyStateLayout,
      @NonNull View gradientOverlayView, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootView, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bannerImageView = bannerImageView;
    this.bottomButton = bottomButton;
    this.emptyStateLayout = emptyStateLayout;
    this.gradientOverlayView = gradientOverlayView;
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
  public static ActivityGenericListCollapsableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGenericListCollapsableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the parent only supplies the root's LayoutParams and the
    // returned view is the layout root, not the parent; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_generic_list_collapsable, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGenericListCollapsableBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it still holds the id whose view was not
    // found.
    int id;
    // Labeled block: any failed lookup breaks to the shared error path below, while success
    // returns from inside; ids are checked in alphabetical order, so if recyclerView and toolbar
    // were both absent only recyclerView would be reported.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bannerImageView;
      ImageView bannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = R.id.bottomButton;
      AppCompatButton bottomButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton == null) {
        break missingId;
      }

      id = R.id.emptyStateLayout;
      FrameLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.gradientOverlayView;
      View gradientOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (gradientOverlayView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root itself has the rootView id, so it is cast rather than looked up among its
      // descendants; a root of another type throws ClassCastException here, before the remaining
      // lookups run.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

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

      return new ActivityGenericListCollapsableBinding((CoordinatorLayout) rootView, appBar,
          bannerImageView, bottomButton, emptyStateLayout, gradientOverlayView, recyclerView,
          rootLayout, swipeRefreshLayout, toolbar, toolbarLayout);
    }
    // Reached only through a break; getResourceName turns the integer id into a readable name of
    // the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
