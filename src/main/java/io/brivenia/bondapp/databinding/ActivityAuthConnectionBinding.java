/*
 * Gives R.layout.activity_auth_connection typed handles to its nine views, including the app's own
 * RemotePowerButtonView and a Lottie animation view. inflate makes the view tree and passes it to
 * bind. bind searches the ids in alphabetical order and builds the instance only when each one is
 * found, so every field is non-null afterwards. A missing view ends binding at once with a
 * NullPointerException carrying its resource name, and later views are not searched.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemotePowerButtonView;

/**
 * Typed handles to the views of R.layout.activity_auth_connection.
 */
public final class ActivityAuthConnectionBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton getHelpButton;

  @NonNull
  public final RemotePowerButtonView remotePowerButtonView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LottieAnimationView unlockDeviceAnimationView;

  private ActivityAuthConnectionBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull LinearLayout contentContainer, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton getHelpButton, @NonNull RemotePowerButtonView remotePowerButtonView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull LottieAnimationView unlockDeviceAnimationView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.contentContainer = contentContainer;
    this.deviceImageView = deviceImageView;
    this.getHelpButton = getHelpButton;
    this.remotePowerButtonView = remotePowerButtonView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.unlockDeviceAnimationView = unlockDeviceAnimationView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached; adding to parent happens here only on request, and parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.activity_auth_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthConnectionBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup so the failure path after the block can report it.
    int id;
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

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.getHelpButton;
      AppCompatButton getHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (getHelpButton == null) {
        break missingId;
      }

      id = R.id.remotePowerButtonView;
      // The generic lookup is cast on assignment, so if this id belongs to a view of another class
      // the result is a ClassCastException, not the missing-view error.
      RemotePowerButtonView remotePowerButtonView = ViewBindings.findChildViewById(rootView, id);
      if (remotePowerButtonView == null) {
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

      id = R.id.unlockDeviceAnimationView;
      LottieAnimationView unlockDeviceAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (unlockDeviceAnimationView == null) {
        break missingId;
      }

      // Only reached once all nine lookups succeed; the root is cast rather than searched, and
      // must be a CoordinatorLayout.
      return new ActivityAuthConnectionBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          contentContainer, deviceImageView, getHelpButton, remotePowerButtonView, scrollView,
          toolbar, unlockDeviceAnimationView);
    }
    // Example: a layout without deviceImageView and toolbar reports deviceImageView, the earlier
    // lookup, and never reaches the toolbar check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
