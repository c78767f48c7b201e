/*
 * Holds typed references to the six views of the activity_setup_check layout. Both inflate
 * overloads inflate that layout and pass the root to bind, and bind can also be called directly on
 * a root that was inflated elsewhere. bind looks up every id under the root and calls the private
 * constructor only when all of them are found, so each public field is non-null for the life of
 * the object. The first missing id raises a NullPointerException that names it.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_setup_check.
 */
public final class ActivitySetupCheckBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LottieAnimationView wifiAnimationView;

  /**
   * Private, so bind is the only way to build an instance and no field can be null.
   */
  private ActivitySetupCheckBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull ImageView deviceImageView, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar, @NonNull LottieAnimationView wifiAnimationView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.wifiAnimationView = wifiAnimationView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, so it returns the inflated root rather than parent, while
    // still using parent for layout params; attaching is then done by hand.
    View root = inflater.inflate(R.layout.activity_setup_check, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this throws NullPointerException before any
      // binding happens.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupCheckBinding bind(@NonNull View rootView) {
    // When control breaks out of the block, this still holds the id of the lookup that failed, and
    // the error message below relies on that.
    int id;
    // Lookups run in field order and the first null jumps past the return. If scrollView and
    // toolbar are both missing, only scrollView is reported.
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

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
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

      id = R.id.wifiAnimationView;
      LottieAnimationView wifiAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (wifiAnimationView == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout fails here with ClassCastException, even though all
      // ids were found.
      return new ActivitySetupCheckBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          deviceImageView, scrollView, toolbar, wifiAnimationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
