/*
 * Gives typed, final references to the views of the activity_shade_slider_setup layout, so callers
 * do not repeat id lookups. Both inflate overloads build the view tree and pass its root to bind.
 * bind resolves each required child by id and calls the private constructor. If a child is missing
 * it throws instead, naming that id. The root CoordinatorLayout is reachable two ways: through
 * getRoot and through the public rootView field, which hold the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

/**
 * Instances come only from bind, since the constructor is private. Every field is assigned once
 * there, so a binding stays tied to the one view tree it was built from.
 */
public final class ActivityShadeSliderSetupBinding implements ViewBinding {
  /**
   * Returned by getRoot to meet the ViewBinding contract; it is the same object as the public
   * rootView field below.
   */
  @NonNull
  private final CoordinatorLayout root;

  @NonNull
  public final FrameLayout actionButton;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout buttonsLayout;

  @NonNull
  public final LinearLayout buttonsStep1Layout;

  @NonNull
  public final FrameLayout buttonsStep3Layout;

  @NonNull
  public final LottieAnimationView centerLottieImageView;

  @NonNull
  public final TextView centerTextView;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView instructionsStep1Layout;

  @NonNull
  public final LinearLayout instructionsStep2Layout;

  @NonNull
  public final TextView instructionsStep3Layout;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Filled from the root view itself rather than from a child lookup, so it never differs from
   * what getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final AppCompatButton setManuallyButton;

  @NonNull
  public final AppCompatButton stopTimerButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Parameter order must match the argument order in bind exactly. Several parameters share a
   * type, for example three AppCompatButton and three FrameLayout, so a swapped pair still
   * compiles but wires the wrong view.
   */
  private ActivityShadeSliderSetupBinding(@NonNull CoordinatorLayout root,
      @NonNull FrameLayout actionButton, @NonNull TextView actionTextView,
      @NonNull AppBarLayout appBar, @NonNull FrameLayout buttonsLayout,
      @NonNull LinearLayout buttonsStep1Layout, @NonNull FrameLayout buttonsStep3Layout,
      @NonNull LottieAnimationView centerLottieImageView, @NonNull TextView centerTextView,
      @NonNull AppCompatButton continueButton, @NonNull ImageView deviceImageView,
      @NonNull TextView instructionsStep1Layout, @NonNull LinearLayout instructionsStep2Layout,
      @NonNull TextView instructionsStep3Layout, @NonNull ProgressBar progressBar,
      @NonNull CoordinatorLayout rootView2, @NonNull NestedScrollView scrollView,
      @NonNull AppCompatButton setManuallyButton, @NonNull AppCompatButton stopTimerButton,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.root = root;
    this.actionButton = actionButton;
    this.actionTextView = actionTextView;
    this.appBar = appBar;
    this.buttonsLayout = buttonsLayout;
    this.buttonsStep1Layout = buttonsStep1Layout;
    this.buttonsStep3Layout = buttonsStep3Layout;
    this.centerLottieImageView = centerLottieImageView;
    this.centerTextView = centerTextView;
    this.continueButton = continueButton;
    this.deviceImageView = deviceImageView;
    this.instructionsStep1Layout = instructionsStep1Layout;
    this.instructionsStep2Layout = instructionsStep2Layout;
    this.instructionsStep3Layout = instructionsStep3Layout;
    this.progressBar = progressBar;
    this.rootView = rootView2;
    this.scrollView = scrollView;
    this.setManuallyButton = setManuallyButton;
    this.stopTimerButton = stopTimerButton;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  /**
   * With a null parent, the root's XML layout params are not resolved against any container, and
   * nothing is attached.
   */
  @NonNull
  public static ActivityShadeSliderSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShadeSliderSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. Passing parent still
    // lets the inflater build layout params for it, and attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_shade_slider_setup, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child throws while the root may already sit inside
    // parent.
    return bind(root);
  }

  /**
   * rootView must be a CoordinatorLayout holding every id below, else this throws
   * ClassCastException or NullPointerException. The exception message uses the package:type/entry
   * form, e.g. "Missing required view with ID: io.brivenia.bondapp:id/toolbar".
   */
  @NonNull
  public static ActivityShadeSliderSetupBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its id.
    int id;
    // A break jumps past the return to the throw below, and id still holds the value set just
    // before the failed lookup. Lookups run in field order, so if both actionButton and toolbar
    // are missing, only actionButton is named.
    missingId: {
      id = R.id.actionButton;
      // findChildViewById is generic, so its result is cast to FrameLayout at this assignment. A
      // view with this id but another class throws ClassCastException here rather than yielding
      // null.
      FrameLayout actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.actionTextView;
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      FrameLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.buttonsStep1Layout;
      LinearLayout buttonsStep1Layout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsStep1Layout == null) {
        break missingId;
      }

      id = R.id.buttonsStep3Layout;
      FrameLayout buttonsStep3Layout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsStep3Layout == null) {
        break missingId;
      }

      id = R.id.centerLottieImageView;
      LottieAnimationView centerLottieImageView = ViewBindings.findChildViewById(rootView, id);
      if (centerLottieImageView == null) {
        break missingId;
      }

      id = R.id.centerTextView;
      TextView centerTextView = ViewBindings.findChildViewById(rootView, id);
      if (centerTextView == null) {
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

      id = R.id.instructionsStep1Layout;
      TextView instructionsStep1Layout = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep1Layout == null) {
        break missingId;
      }

      id = R.id.instructionsStep2Layout;
      LinearLayout instructionsStep2Layout = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep2Layout == null) {
        break missingId;
      }

      id = R.id.instructionsStep3Layout;
      TextView instructionsStep3Layout = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep3Layout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // No lookup is needed because this value is the root itself. If rootView is not a
      // CoordinatorLayout, the ClassCastException is raised here, after the fourteen lookups above
      // have all passed.
      CoordinatorLayout rootView2 = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.setManuallyButton;
      AppCompatButton setManuallyButton = ViewBindings.findChildViewById(rootView, id);
      if (setManuallyButton == null) {
        break missingId;
      }

      id = R.id.stopTimerButton;
      AppCompatButton stopTimerButton = ViewBindings.findChildViewById(rootView, id);
      if (stopTimerButton == null) {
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

      // The root is cast a second time for the private field, so root and rootView2 refer to one
      // object.
      return new ActivityShadeSliderSetupBinding((CoordinatorLayout) rootView, actionButton,
          actionTextView, appBar, buttonsLayout, buttonsStep1Layout, buttonsStep3Layout,
          centerLottieImageView, centerTextView, continueButton, deviceImageView,
          instructionsStep1Layout, instructionsStep2Layout, instructionsStep3Layout, progressBar,
          rootView2, scrollView, setManuallyButton, stopTimerButton, toolbar, toolbarLayout);
    }
    // Reached only through a break, so id always names a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view raises an exception instead of producing a null binding, which keeps the
    // @NonNull return honest.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
