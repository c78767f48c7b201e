/*
 * Holds typed references to the views of the bond setup info layout: a collapsing app bar with
 * toolbar, a nested scroll view, a device image, name and location title/value rows, body text and
 * a divider. Both inflate overloads build the tree from R.layout.activity_sbb_bond_setup_info and
 * hand it to bind. bind looks up each descendant by ID and passes them to the private constructor.
 * The root CoordinatorLayout is stored twice: once in the private rootView_ that getRoot returns,
 * and once in the public rootView field. Both hold the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivitySbbBondSetupInfoBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView deviceNameTitleTextView;

  @NonNull
  public final TextView deviceNameValueTextView;

  @NonNull
  public final ConstraintLayout locationConstraintLayout;

  @NonNull
  public final TextView locationContentTextView;

  @NonNull
  public final TextView locationTitleTextView;

  @NonNull
  public final ConstraintLayout nameConstraintLayout;

  /**
   * Not found by ID lookup; bind fills it with the root view itself, so it is identical to
   * getRoot().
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
   * The argument order must match the call in bind. The first parameter becomes rootView_ and the
   * twelfth becomes rootView, and bind supplies the root for both.
   */
  private ActivitySbbBondSetupInfoBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView, @NonNull View bottomDivider,
      @NonNull ImageView deviceImageView, @NonNull TextView deviceNameTitleTextView,
      @NonNull TextView deviceNameValueTextView,
      @NonNull ConstraintLayout locationConstraintLayout,
      @NonNull TextView locationContentTextView, @NonNull TextView locationTitleTextView,
      @NonNull ConstraintLayout nameConstraintLayout, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.bottomDivider = bottomDivider;
    this.deviceImageView = deviceImageView;
    this.deviceNameTitleTextView = deviceNameTitleTextView;
    this.deviceNameValueTextView = deviceNameValueTextView;
    this.locationConstraintLayout = locationConstraintLayout;
    this.locationContentTextView = locationContentTextView;
    this.locationTitleTextView = locationTitleTextView;
    this.nameConstraintLayout = nameConstraintLayout;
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
  public static ActivitySbbBondSetupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without layout params from any container and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySbbBondSetupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root itself; a given parent still
    // supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_sbb_bond_setup_info, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing required ID makes bind throw, so inflate fails for the same reasons.
    return bind(root);
  }

  @NonNull
  public static ActivitySbbBondSetupInfoBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // id is set before each lookup, so after an early break it names the failed view. The lookup
      // order decides which one is reported when several are missing.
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

      id = R.id.bottomDivider;
      // Typed as plain View, so any widget class carrying this ID satisfies the lookup.
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.deviceNameTitleTextView;
      TextView deviceNameTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameTitleTextView == null) {
        break missingId;
      }

      id = R.id.deviceNameValueTextView;
      TextView deviceNameValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameValueTextView == null) {
        break missingId;
      }

      id = R.id.locationConstraintLayout;
      ConstraintLayout locationConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationConstraintLayout == null) {
        break missingId;
      }

      id = R.id.locationContentTextView;
      TextView locationContentTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationContentTextView == null) {
        break missingId;
      }

      id = R.id.locationTitleTextView;
      TextView locationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationTitleTextView == null) {
        break missingId;
      }

      id = R.id.nameConstraintLayout;
      ConstraintLayout nameConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameConstraintLayout == null) {
        break missingId;
      }

      // The cast runs partway through the lookups, after nameConstraintLayout is found and before
      // scrollView. If the root is not a CoordinatorLayout, ClassCastException is thrown here,
      // even when later views are also missing.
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

      // The explicit cast in the first argument and the local rootView_ refer to the same root, so
      // getRoot() and the public rootView field match.
      return new ActivitySbbBondSetupInfoBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          bottomDivider, deviceImageView, deviceNameTitleTextView, deviceNameValueTextView,
          locationConstraintLayout, locationContentTextView, locationTitleTextView,
          nameConstraintLayout, rootView_, scrollView, toolbar, toolbarLayout);
    }
    // getResourceName converts the integer ID into its resource name, so the exception message
    // identifies the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only via a break; when all thirteen lookups succeed, the method returns inside the
    // block.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
