/*
 * Binds the views of the activity_search_installer layout, whose root is a CoordinatorLayout, into
 * one immutable holder. inflate creates the tree and delegates to bind. bind finds each required
 * child by id and wraps the empty-state child in its own PartSearchDealerEmptyBinding. It then
 * either constructs the holder or throws, naming the first id it could not find.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivitySearchInstallerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView bannerImageView;

  /**
   * Not found by id: bind casts the root into this field, so it and getRoot() are the same
   * CoordinatorLayout.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final FrameLayout emptyStateLayout;

  /**
   * A nested binding built from the child with id emptyStateView, not the view itself.
   */
  @NonNull
  public final PartSearchDealerEmptyBinding emptyStateView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Only bind calls this, and only once every argument has been found, so no field is null.
   */
  private ActivitySearchInstallerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ImageView bannerImageView,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull FrameLayout emptyStateLayout,
      @NonNull PartSearchDealerEmptyBinding emptyStateView, @NonNull RecyclerView recyclerView,
      @NonNull SearchView searchView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bannerImageView = bannerImageView;
    this.coordinatorLayout = coordinatorLayout;
    this.emptyStateLayout = emptyStateLayout;
    this.emptyStateView = emptyStateView;
    this.recyclerView = recyclerView;
    this.searchView = searchView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchInstallerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchInstallerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching stays manual below so that bind gets
    // the inflated root, not the parent.
    View root = inflater.inflate(R.layout.activity_search_installer, parent, false);
    // attachToParent true requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchInstallerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Each lookup sets id first, so a break leaves id on the first absent view in the order
    // checked here.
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

      // Cast of the root itself, which the child search would not match; a non-CoordinatorLayout
      // root throws ClassCastException here, after appBar and bannerImageView are found.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.emptyStateLayout;
      FrameLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.emptyStateView;
      View emptyStateView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateView == null) {
        break missingId;
      }
      // The nested bind runs as soon as the child's view is found, so a failure inside it surfaces
      // before recyclerView and the later ids are checked.
      PartSearchDealerEmptyBinding binding_emptyStateView = PartSearchDealerEmptyBinding.bind(emptyStateView);

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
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

      return new ActivitySearchInstallerBinding((CoordinatorLayout) rootView, appBar, bannerImageView,
          coordinatorLayout, emptyStateLayout, binding_emptyStateView, recyclerView, searchView,
          toolbar, toolbarLayout);
    }
    // For example, if searchView is absent, the lookups up to recyclerView succeed, id is left at
    // R.id.searchView, and the message carries its full package:id/searchView name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
