/*
 * Gives typed references to the views of the activity_bridge_device_choose_bond layout. Either
 * inflate overload builds the view tree and passes its root to bind, which checks every required
 * child and creates the instance through the private constructor; no field changes afterwards.
 * getRoot and the public rootView field return the same root CoordinatorLayout.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityBridgeDeviceChooseBondBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final LinearLayout emptyStateView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Not found by id like the others: bind sets it by casting the root, so it is the same object
   * getRoot returns.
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
   * Private, so bind is the only way to get an instance, and each field it receives has already
   * passed a null check.
   */
  private ActivityBridgeDeviceChooseBondBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull ImageView deviceImageView, @NonNull LinearLayout emptyStateView,
      @NonNull RecyclerView recyclerView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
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
  public static ActivityBridgeDeviceChooseBondBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBridgeDeviceChooseBondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout's own root rather than the
    // parent; a non-null parent only supplies the root's layout params here.
    View root = inflater.inflate(R.layout.activity_bridge_device_choose_bond, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBridgeDeviceChooseBondBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still naming the view just
    // searched for, which sends control to the throw below; a full pass returns from inside the
    // block.
    missingId: {
      // Checks run in alphabetical order of the field names, so with both scrollView and toolbar
      // absent, scrollView is the one reported.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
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

      // The root is the view being searched, so it is cast rather than looked up; a root of
      // another type throws ClassCastException here, once the five lookups above pass.
      CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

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

      return new ActivityBridgeDeviceChooseBondBinding((CoordinatorLayout) rootView, appBar,
          bodyTextView, deviceImageView, emptyStateView, recyclerView, rootView_, scrollView,
          toolbar, toolbarLayout);
    }
    // id holds the lookup that failed; getResourceName expands it to a full package:type/entry
    // name, for example ending in id/toolbarLayout when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
