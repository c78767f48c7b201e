/*
 * Holds typed references to the ten children of the activity_remote layout. Its CoordinatorLayout
 * root also carries the id rootView, so the root appears twice: privately as rootView_ for
 * getRoot, and publicly as the rootView field. Both inflate overloads pass the inflated tree to
 * bind, the only path to the private constructor. bind checks nine child ids in alphabetical
 * order, stopping at the first one missing, and gets the root-id view by casting the bound root
 * instead of searching for it.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_remote.
 */
public final class ActivityRemoteBinding implements ViewBinding {
  /**
   * The trailing underscore is needed because the public field rootView, named after the layout
   * id, already uses the plain name.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView brandLogoImageView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton editCommandsButton;

  @NonNull
  public final LinearLayout emptyStateView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Same object as getRoot(): the layout root carries this id.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * The constructor takes the root twice, as rootView_ and rootView, and bind passes the same
   * object for both.
   */
  private ActivityRemoteBinding(@NonNull CoordinatorLayout rootView_, @NonNull AppBarLayout appBar,
      @NonNull ImageView brandLogoImageView, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton editCommandsButton, @NonNull LinearLayout emptyStateView,
      @NonNull RecyclerView recyclerView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.brandLogoImageView = brandLogoImageView;
    this.deviceImageView = deviceImageView;
    this.editCommandsButton = editCommandsButton;
    this.emptyStateView = emptyStateView;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is fixed to false. The addView below attaches when asked and requires a non-null
    // parent in that case.
    View root = inflater.inflate(R.layout.activity_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checks run in the order appBar, brandLogoImageView, deviceImageView, editCommandsButton,
      // emptyStateView, recyclerView, then scrollView, toolbar, toolbarLayout. A layout missing
      // both deviceImageView and toolbar reports only deviceImageView.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.brandLogoImageView;
      ImageView brandLogoImageView = ViewBindings.findChildViewById(rootView, id);
      if (brandLogoImageView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.editCommandsButton;
      AppCompatButton editCommandsButton = ViewBindings.findChildViewById(rootView, id);
      if (editCommandsButton == null) {
        break missingId;
      }

      id = R.id.emptyStateView;
      LinearLayout emptyStateView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The rootView id belongs to the root itself, so this view is taken by casting the bound
      // view, with no null check and no change to id. A root that is not a CoordinatorLayout
      // throws ClassCastException here, before scrollView is looked up.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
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

      // This cast and rootLayout yield the same object, which is why rootView_ and the public
      // rootView always match.
      return new ActivityRemoteBinding((CoordinatorLayout) rootView, appBar, brandLogoImageView,
          deviceImageView, editCommandsButton, emptyStateView, recyclerView, rootLayout, scrollView,
          toolbar, toolbarLayout);
    }
    // Because the root-id step never assigns id, the message can only name one of the nine
    // looked-up children.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
