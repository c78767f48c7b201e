/*
 * Gives callers typed references to the views of the activity_link_sidekick layout, rooted at a
 * CoordinatorLayout, including a LottieAnimationView and two custom views. inflate creates the
 * tree and passes the root to bind. bind looks up twelve child ids in a fixed order, casts the
 * root for the public rootView field, and calls the private constructor only once all twelve are
 * found. The private rootView_ returned by getRoot and the public rootView refer to the same
 * object.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.SystemRequestView;

public final class ActivityLinkSidekickBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  /**
   * Found by id as a LottieAnimationView from the Lottie library; a view of another class under
   * this id makes bind throw ClassCastException.
   */
  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton bottomButton;

  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final View overlayView;

  @NonNull
  public final TextView progressTextView;

  /**
   * Set from the cast root rather than from an id lookup, so it equals getRoot().
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SystemRequestView systemRequestView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Only bind calls this, and both CoordinatorLayout parameters are given the same view.
   */
  private ActivityLinkSidekickBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull LottieAnimationView animationView, @NonNull AppBarLayout appBar,
      @NonNull TextView bodyTextView, @NonNull AppCompatButton bottomButton,
      @NonNull ConstraintLayout contentContainer, @NonNull ImageView deviceImageView,
      @NonNull View overlayView, @NonNull TextView progressTextView,
      @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull SystemRequestView systemRequestView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.animationView = animationView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.bottomButton = bottomButton;
    this.contentContainer = contentContainer;
    this.deviceImageView = deviceImageView;
    this.overlayView = overlayView;
    this.progressTextView = progressTextView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.systemRequestView = systemRequestView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityLinkSidekickBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so layout params are not built from the root's layout_ attributes and
    // the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkSidekickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is used only for layout params. attachToRoot true would make inflate
    // return the parent, and bind would then search from the wrong view.
    View root = inflater.inflate(R.layout.activity_link_sidekick, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkSidekickBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // id tracks the lookup in progress. Since animationView is tried first and toolbarLayout last,
    // a layout lacking both reports animationView.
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

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.bottomButton;
      AppCompatButton bottomButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.overlayView;
      // The target type is View, so any class of view with this id passes; only a missing id
      // breaks out here.
      View overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      // The root is cast after progressTextView and before scrollView. A root that is not a
      // CoordinatorLayout throws ClassCastException here, so a missing scrollView,
      // systemRequestView, toolbar or toolbarLayout would then go unreported.
      CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.systemRequestView;
      // systemRequestView must be a SystemRequestView or a subclass, because the assignment casts
      // the found view.
      SystemRequestView systemRequestView = ViewBindings.findChildViewById(rootView, id);
      if (systemRequestView == null) {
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

      // This cast of the root cannot fail here, since the same object already passed the cast to
      // the local rootView_.
      return new ActivityLinkSidekickBinding((CoordinatorLayout) rootView, animationView, appBar,
          bodyTextView, bottomButton, contentContainer, deviceImageView, overlayView, progressTextView,
          rootView_, scrollView, systemRequestView, toolbar, toolbarLayout);
    }
    // For example, a missing systemRequestView gives "Missing required view with ID:
    // io.brivenia.bondapp:id/systemRequestView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
