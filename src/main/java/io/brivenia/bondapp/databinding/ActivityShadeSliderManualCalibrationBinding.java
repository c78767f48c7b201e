/*
 * Inflates the manual slider calibration layout and binds it, including two RemoteControlButton
 * views, a time EditText, plus and minus buttons, and a continue button. bind looks up thirteen
 * child ids in a fixed order, reuses the root as the public rootView, and builds the instance only
 * if every lookup succeeds. On the first missing id it throws NullPointerException with that id's
 * resource name, so callers never see a null field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;

public final class ActivityShadeSliderManualCalibrationBinding implements ViewBinding {
  /**
   * Root returned by getRoot. It is the same CoordinatorLayout object held by the public rootView
   * field.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RemoteControlButton closeControlButton;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final LinearLayout customComponents;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView instructionsStep1Layout;

  @NonNull
  public final AppCompatButton minusButton;

  @NonNull
  public final RemoteControlButton openControlButton;

  @NonNull
  public final AppCompatButton plusButton;

  /**
   * Assigned from the root cast in bind rather than from an id lookup, so it aliases getRoot().
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final EditText timeEditText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private, so instances exist only after bind has verified every required view.
   */
  private ActivityShadeSliderManualCalibrationBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull RemoteControlButton closeControlButton,
      @NonNull AppCompatButton continueButton, @NonNull LinearLayout customComponents,
      @NonNull ImageView deviceImageView, @NonNull TextView instructionsStep1Layout,
      @NonNull AppCompatButton minusButton, @NonNull RemoteControlButton openControlButton,
      @NonNull AppCompatButton plusButton, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull EditText timeEditText,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.closeControlButton = closeControlButton;
    this.continueButton = continueButton;
    this.customComponents = customComponents;
    this.deviceImageView = deviceImageView;
    this.instructionsStep1Layout = instructionsStep1Layout;
    this.minusButton = minusButton;
    this.openControlButton = openControlButton;
    this.plusButton = plusButton;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.timeEditText = timeEditText;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityShadeSliderManualCalibrationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container LayoutParams and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShadeSliderManualCalibrationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent helps resolve the root's layout attributes, but attaching is done only through
    // the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_shade_slider_manual_calibration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShadeSliderManualCalibrationBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // id is updated before each search, so a break out of this block leaves it naming the first
    // view that could not be found. The remaining lookups are skipped.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.closeControlButton;
      // findChildViewById returns a generic type, so the conversion to RemoteControlButton is
      // checked at this assignment. A view with this id but of another class throws
      // ClassCastException rather than taking the missing-view path.
      RemoteControlButton closeControlButton = ViewBindings.findChildViewById(rootView, id);
      if (closeControlButton == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.customComponents;
      LinearLayout customComponents = ViewBindings.findChildViewById(rootView, id);
      if (customComponents == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.instructionsStep1Layout;
      TextView instructionsStep1Layout = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep1Layout == null) {
        break missingId;
      }

      id = R.id.minusButton;
      AppCompatButton minusButton = ViewBindings.findChildViewById(rootView, id);
      if (minusButton == null) {
        break missingId;
      }

      id = R.id.openControlButton;
      RemoteControlButton openControlButton = ViewBindings.findChildViewById(rootView, id);
      if (openControlButton == null) {
        break missingId;
      }

      id = R.id.plusButton;
      AppCompatButton plusButton = ViewBindings.findChildViewById(rootView, id);
      if (plusButton == null) {
        break missingId;
      }

      // No id is recorded for this cast; a root that is not a CoordinatorLayout throws
      // ClassCastException here.
      CoordinatorLayout rootView2 = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.timeEditText;
      // Typed as EditText, so a layout element of another class under this id would fail at this
      // assignment.
      EditText timeEditText = ViewBindings.findChildViewById(rootView, id);
      if (timeEditText == null) {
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

      // Reached only when all thirteen lookups returned non-null. The root is cast once more for
      // rootView_, the same object as rootView2.
      return new ActivityShadeSliderManualCalibrationBinding((CoordinatorLayout) rootView, appBar,
          closeControlButton, continueButton, customComponents, deviceImageView,
          instructionsStep1Layout, minusButton, openControlButton, plusButton, rootView2,
          scrollView, timeEditText, toolbar, toolbarLayout);
    }
    // Runs only after a break. getResourceName converts the recorded int id into its
    // "package:type/entry" name; for example, a missing timeEditText produces a message ending in
    // id/timeEditText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
