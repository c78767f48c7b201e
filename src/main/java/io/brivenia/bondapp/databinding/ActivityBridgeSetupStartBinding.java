/*
 * Inflates or adopts the view tree of R.layout.activity_bridge_setup_start and keeps typed
 * references to its CoordinatorLayout root and nine descendants, among them two
 * LottieAnimationViews, an ImageView, two AppCompatButtons and a NestedScrollView. Both inflate
 * overloads end in bind, which alone calls the private constructor, so every instance holds all
 * nine views. Callers read the views from the final fields after one inflate or bind, without
 * repeating lookups.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_bridge_setup_start.
 */
public final class ActivityBridgeSetupStartBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout because bind casts the root to that class, so a root of any other
   * class makes bind throw ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final LottieAnimationView bridgeLottieView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton helpButton;

  @NonNull
  public final AppCompatButton nextButton;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Filled by a separate lookup from bridgeLottieView, so the two Lottie fields refer to different
   * views with different ids.
   */
  @NonNull
  public final LottieAnimationView transformerLottieView;

  private ActivityBridgeSetupStartBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull LottieAnimationView bridgeLottieView, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton helpButton, @NonNull AppCompatButton nextButton,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull LottieAnimationView transformerLottieView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.bridgeLottieView = bridgeLottieView;
    this.deviceImageView = deviceImageView;
    this.helpButton = helpButton;
    this.nextButton = nextButton;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.transformerLottieView = transformerLottieView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBridgeSetupStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBridgeSetupStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive the root's layout params
    // without attaching it. The explicit addView below does the attaching, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_bridge_setup_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBridgeSetupStartBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run alphabetically by field name, and each one records its id first. For example, if
    // bridgeLottieView is found but deviceImageView is not, the block exits with id equal to
    // R.id.deviceImageView. If a view exists under an id but has another class, the typed
    // assignment throws ClassCastException instead.
    missingId: {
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

      id = R.id.bridgeLottieView;
      LottieAnimationView bridgeLottieView = ViewBindings.findChildViewById(rootView, id);
      if (bridgeLottieView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.helpButton;
      AppCompatButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.nextButton;
      AppCompatButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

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

      id = R.id.transformerLottieView;
      LottieAnimationView transformerLottieView = ViewBindings.findChildViewById(rootView, id);
      if (transformerLottieView == null) {
        break missingId;
      }

      return new ActivityBridgeSetupStartBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          bridgeLottieView, deviceImageView, helpButton, nextButton, scrollView, toolbar,
          transformerLottieView);
    }
    // getResourceName converts the recorded id to its package:type/name string. Only the first
    // missing view is named, and the exception is unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
