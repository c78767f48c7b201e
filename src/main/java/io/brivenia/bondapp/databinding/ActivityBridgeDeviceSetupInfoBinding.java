/*
 * Binds the views of the activity_bridge_device_setup_info layout, a screen with title, value and
 * icon views, dividers, a scroll view and a continue button, to typed fields. inflate creates the
 * tree and delegates to bind, which makes twenty-two lookups by id under the root and casts the
 * root itself. When every lookup succeeds, bind passes the results to the private constructor.
 * Otherwise it throws an exception naming the first child it could not find, so a returned binding
 * never holds an unset field.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityBridgeDeviceSetupInfoBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills this and the public rootView field with the same
   * CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  /**
   * bottomDivider, gradientOverlayView and the other divider fields are typed only as View, so
   * bind checks that a view with the id exists but not what subclass it is.
   */
  @NonNull
  public final View bottomDivider;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView deviceNameTitleTextView;

  @NonNull
  public final TextView deviceNameValueTextView;

  @NonNull
  public final View gradientOverlayView;

  @NonNull
  public final LinearLayout locationConstraintLayout;

  @NonNull
  public final TextView locationContentTextView;

  @NonNull
  public final TextView locationTitleTextView;

  @NonNull
  public final View middleDivider;

  @NonNull
  public final LinearLayout nameConstraintLayout;

  /**
   * Same object as rootView_, reachable directly as well as through getRoot.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final View secondMiddleDivider;

  @NonNull
  public final ImageView subTypeIconImageView;

  @NonNull
  public final TextView subTypeValueTextView;

  /**
   * subtypeLayout is the one ConstraintLayout child; the two other container fields are typed as
   * LinearLayout.
   */
  @NonNull
  public final ConstraintLayout subtypeLayout;

  @NonNull
  public final TextView subtypeTitleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  @NonNull
  public final View topDivider;

  /**
   * Only bind calls this. Arguments follow alphabetical field order with the root first, so a new
   * child must be placed at the matching position in bind's call.
   */
  private ActivityBridgeDeviceSetupInfoBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView, @NonNull View bottomDivider,
      @NonNull AppCompatButton continueButton, @NonNull ImageView deviceImageView,
      @NonNull TextView deviceNameTitleTextView, @NonNull TextView deviceNameValueTextView,
      @NonNull View gradientOverlayView, @NonNull LinearLayout locationConstraintLayout,
      @NonNull TextView locationContentTextView, @NonNull TextView locationTitleTextView,
      @NonNull View middleDivider, @NonNull LinearLayout nameConstraintLayout,
      @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull View secondMiddleDivider, @NonNull ImageView subTypeIconImageView,
      @NonNull TextView subTypeValueTextView, @NonNull ConstraintLayout subtypeLayout,
      @NonNull TextView subtypeTitleTextView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull View topDivider) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.bottomDivider = bottomDivider;
    this.continueButton = continueButton;
    this.deviceImageView = deviceImageView;
    this.deviceNameTitleTextView = deviceNameTitleTextView;
    this.deviceNameValueTextView = deviceNameValueTextView;
    this.gradientOverlayView = gradientOverlayView;
    this.locationConstraintLayout = locationConstraintLayout;
    this.locationContentTextView = locationContentTextView;
    this.locationTitleTextView = locationTitleTextView;
    this.middleDivider = middleDivider;
    this.nameConstraintLayout = nameConstraintLayout;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.secondMiddleDivider = secondMiddleDivider;
    this.subTypeIconImageView = subTypeIconImageView;
    this.subTypeValueTextView = subTypeValueTextView;
    this.subtypeLayout = subtypeLayout;
    this.subtypeTitleTextView = subtypeTitleTextView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.topDivider = topDivider;
  }

  /**
   * Returns the root typed as CoordinatorLayout, narrower than the View that the ViewBinding
   * interface declares.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  /**
   * No parent is given, so the root gets no layout params from a parent and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityBridgeDeviceSetupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBridgeDeviceSetupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the inflater returns the new root rather than the parent. The
    // parent is still used to size layout params, and attaching happens by hand below.
    View root = inflater.inflate(R.layout.activity_bridge_device_setup_info, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    // All validation lives in bind, so a freshly inflated tree and a view passed to bind directly
    // are checked the same way.
    return bind(root);
  }

  @NonNull
  public static ActivityBridgeDeviceSetupInfoBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error message.
    int id;
    // Twenty-two lookups run in alphabetical order of id name, and id keeps the last one tried.
    // With bodyTextView and topDivider both absent, the message names bodyTextView and the later
    // children are never searched.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      // findChildViewById returns whatever view carries the id. If that view is not a TextView,
      // the implicit cast on assignment throws ClassCastException rather than breaking out.
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.bottomDivider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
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

      id = R.id.gradientOverlayView;
      View gradientOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (gradientOverlayView == null) {
        break missingId;
      }

      id = R.id.locationConstraintLayout;
      LinearLayout locationConstraintLayout = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.middleDivider;
      View middleDivider = ViewBindings.findChildViewById(rootView, id);
      if (middleDivider == null) {
        break missingId;
      }

      id = R.id.nameConstraintLayout;
      LinearLayout nameConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameConstraintLayout == null) {
        break missingId;
      }

      // The root cast comes after thirteen lookups, so a root that is not a CoordinatorLayout
      // throws ClassCastException only once those children were all found.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      // scrollView and the views after it are searched from the root, not from inside the scroll
      // view, so their depth in the layout does not matter here.
      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.secondMiddleDivider;
      View secondMiddleDivider = ViewBindings.findChildViewById(rootView, id);
      if (secondMiddleDivider == null) {
        break missingId;
      }

      id = R.id.subTypeIconImageView;
      ImageView subTypeIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (subTypeIconImageView == null) {
        break missingId;
      }

      id = R.id.subTypeValueTextView;
      TextView subTypeValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (subTypeValueTextView == null) {
        break missingId;
      }

      id = R.id.subtypeLayout;
      ConstraintLayout subtypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (subtypeLayout == null) {
        break missingId;
      }

      id = R.id.subtypeTitleTextView;
      TextView subtypeTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtypeTitleTextView == null) {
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

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // (CoordinatorLayout) rootView and root are the same reference, filling both rootView_ and
      // rootView.
      return new ActivityBridgeDeviceSetupInfoBinding((CoordinatorLayout) rootView, appBar,
          bodyTextView, bottomDivider, continueButton, deviceImageView, deviceNameTitleTextView,
          deviceNameValueTextView, gradientOverlayView, locationConstraintLayout,
          locationContentTextView, locationTitleTextView, middleDivider, nameConstraintLayout, root,
          scrollView, secondMiddleDivider, subTypeIconImageView, subTypeValueTextView,
          subtypeLayout, subtypeTitleTextView, toolbar, toolbarLayout, topDivider);
    }
    // Reached only through a break, so id holds the first missing child's id; getResourceName
    // turns it into package:type/name text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
