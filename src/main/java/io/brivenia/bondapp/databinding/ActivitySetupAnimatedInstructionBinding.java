/*
 * Wraps the activity_setup_animated_instruction layout, which has a CoordinatorLayout root, in an
 * immutable set of typed references. inflate creates the tree without letting the inflater attach
 * it and passes the root to bind. bind resolves the eleven children by id and casts the root for
 * both rootView_ and the public rootView field. It then constructs the holder, or throws on the
 * first missing id.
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
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;

import io.brivenia.bondapp.R;

public final class ActivitySetupAnimatedInstructionBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView footerTextView;

  @NonNull
  public final TextView headerTextView;

  @NonNull
  public final View overlayView;

  @NonNull
  public final MaterialButton primaryButton;

  /**
   * Refers to the same object as rootView_ and getRoot(), since bind passes the one cast root to
   * both parameters.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final AppCompatButton secondaryButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * headerTextView and footerTextView share a type, so swapping them here or in bind's final call
   * would compile but bind each to the other's view.
   */
  private ActivitySetupAnimatedInstructionBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull LottieAnimationView animationView, @NonNull AppBarLayout appBar,
      @NonNull ImageView deviceImageView, @NonNull TextView footerTextView,
      @NonNull TextView headerTextView, @NonNull View overlayView,
      @NonNull MaterialButton primaryButton, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull AppCompatButton secondaryButton,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.animationView = animationView;
    this.appBar = appBar;
    this.deviceImageView = deviceImageView;
    this.footerTextView = footerTextView;
    this.headerTextView = headerTextView;
    this.overlayView = overlayView;
    this.primaryButton = primaryButton;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.secondaryButton = secondaryButton;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivitySetupAnimatedInstructionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupAnimatedInstructionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root that bind casts to
    // CoordinatorLayout; parent only lends layout params.
    View root = inflater.inflate(R.layout.activity_setup_animated_instruction, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupAnimatedInstructionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // id is updated before every search, so a break leaves it naming the absent view; checks go
    // alphabetically from animationView to toolbarLayout.
    missingId: {
      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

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

      id = R.id.footerTextView;
      TextView footerTextView = ViewBindings.findChildViewById(rootView, id);
      if (footerTextView == null) {
        break missingId;
      }

      id = R.id.headerTextView;
      TextView headerTextView = ViewBindings.findChildViewById(rootView, id);
      if (headerTextView == null) {
        break missingId;
      }

      id = R.id.overlayView;
      View overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      // The root is matched by cast, since the child search does not include the root; a root of
      // another type throws ClassCastException here, after seven lookups have passed.
      CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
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

      // The root appears twice in this call, first for rootView_ and ninth for rootView.
      return new ActivitySetupAnimatedInstructionBinding((CoordinatorLayout) rootView,
          animationView, appBar, deviceImageView, footerTextView, headerTextView, overlayView,
          primaryButton, rootView_, scrollView, secondaryButton, toolbar, toolbarLayout);
    }
    // For instance, with no secondaryButton the search passes animationView through scrollView,
    // breaks with id = R.id.secondaryButton, and the exception text gets that id's full
    // package:id/secondaryButton name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
