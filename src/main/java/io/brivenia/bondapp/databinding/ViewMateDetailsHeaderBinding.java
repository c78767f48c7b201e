/*
 * Binds the header layout of a details screen: a ConstraintLayout root holding an animation
 * container, a blur overlay, top and bottom gradient views, left and right image buttons, a Lottie
 * animation view and an MGFXPreviewView. inflate builds the tree and calls bind, which looks up
 * all eight children in a fixed order and throws on the first absent one. Only a fully resolved
 * set of views is ever returned, kept in final public fields for the owning screen to drive.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.modules.commons.mgfxview.MGFXPreviewView;

/**
 * The header's views include both a LottieAnimationView and an MGFXPreviewView; this class stores
 * them and leaves all playback and configuration to its callers.
 */
public final class ViewMateDetailsHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout animationContainer;

  @NonNull
  public final FrameLayout blurOverlay;

  @NonNull
  public final View bottomGradientView;

  @NonNull
  public final AppCompatImageButton leftButton;

  /**
   * Typed as the Lottie library's view class, so the layout must declare that exact type or a
   * subclass, otherwise the assignment from the lookup fails at run time.
   */
  @NonNull
  public final LottieAnimationView lottieView;

  /**
   * Held with its own application class as the type, so the view under mgfxPreviewView must be
   * that class.
   */
  @NonNull
  public final MGFXPreviewView mgfxPreviewView;

  @NonNull
  public final AppCompatImageButton rightButton;

  @NonNull
  public final View topGradientView;

  /**
   * Receives every view already checked for null; it only assigns them.
   */
  private ViewMateDetailsHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout animationContainer, @NonNull FrameLayout blurOverlay,
      @NonNull View bottomGradientView, @NonNull AppCompatImageButton leftButton,
      @NonNull LottieAnimationView lottieView, @NonNull MGFXPreviewView mgfxPreviewView,
      @NonNull AppCompatImageButton rightButton, @NonNull View topGradientView) {
    this.rootView = rootView;
    this.animationContainer = animationContainer;
    this.blurOverlay = blurOverlay;
    this.bottomGradientView = bottomGradientView;
    this.leftButton = leftButton;
    this.lottieView = lottieView;
    this.mgfxPreviewView = mgfxPreviewView;
    this.rightButton = rightButton;
    this.topGradientView = topGradientView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMateDetailsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMateDetailsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here even when attachToParent is true; the addView call below does the
    // attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_mate_details_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMateDetailsHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Lookups run in declared field order, animationContainer first and topGradientView last; the
    // first null breaks out with id naming that view. If lottieView is missing, id is
    // R.id.lottieView and the remaining three views are never searched.
    missingId: {
      id = R.id.animationContainer;
      FrameLayout animationContainer = ViewBindings.findChildViewById(rootView, id);
      if (animationContainer == null) {
        break missingId;
      }

      id = R.id.blurOverlay;
      FrameLayout blurOverlay = ViewBindings.findChildViewById(rootView, id);
      if (blurOverlay == null) {
        break missingId;
      }

      id = R.id.bottomGradientView;
      // The gradient views are held as plain View, so any view type with these ids passes the
      // lookup.
      View bottomGradientView = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradientView == null) {
        break missingId;
      }

      id = R.id.leftButton;
      AppCompatImageButton leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.lottieView;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = R.id.mgfxPreviewView;
      MGFXPreviewView mgfxPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (mgfxPreviewView == null) {
        break missingId;
      }

      id = R.id.rightButton;
      AppCompatImageButton rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.topGradientView;
      View topGradientView = ViewBindings.findChildViewById(rootView, id);
      if (topGradientView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; another type throws ClassCastException here.
      return new ViewMateDetailsHeaderBinding((ConstraintLayout) rootView, animationContainer,
          blurOverlay, bottomGradientView, leftButton, lottieView, mgfxPreviewView, rightButton,
          topGradientView);
    }
    // Only a break reaches this point, and the resource name of id tells which header view was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
