/*
 * Holds typed references to the app bar, device image, manual UID button, scroll view and toolbar
 * of the mecho-pairing layout. Both inflate overloads hand their result to bind. bind checks the
 * five IDs in a fixed order and either returns a complete instance or throws with the first
 * missing ID's resource name. Nothing in the instance changes after construction.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_mecho_pairing.
 */
public final class ActivityMechoPairingBinding implements ViewBinding {
  /**
   * bind casts the root to CoordinatorLayout, so this must match the layout's outermost element.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton manualUidButton;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Reachable only from bind after every view has passed its null check.
   */
  private ActivityMechoPairingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton manualUidButton, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.deviceImageView = deviceImageView;
    this.manualUidButton = manualUidButton;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMechoPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMechoPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root is the layout's own root, because the inflater is told not to attach; it is attached
    // below when requested, and that step requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_mecho_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMechoPairingBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID of the lookup in progress, so a break reports the right view; with
    // manualUidButton absent, appBar and deviceImageView are found, and the message names
    // manualUidButton.
    missingId: {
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

      id = R.id.manualUidButton;
      AppCompatButton manualUidButton = ViewBindings.findChildViewById(rootView, id);
      if (manualUidButton == null) {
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

      return new ActivityMechoPairingBinding((CoordinatorLayout) rootView, appBar, deviceImageView,
          manualUidButton, scrollView, toolbar);
    }
    // getResourceName gives the readable resource name for the missing ID used in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
