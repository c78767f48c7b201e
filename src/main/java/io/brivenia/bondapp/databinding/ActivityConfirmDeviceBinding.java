/*
 * Binds the activity_confirm_device layout, whose root is a CoordinatorLayout, to an object
 * exposing its app bar, toolbar, scroll view, body text, device image and three buttons as typed
 * final fields. The two inflate methods build the view tree and delegate to bind, and bind can
 * also be used directly on a tree inflated elsewhere. All required views are resolved once, in
 * bind; after that the object only hands out the stored references.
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

import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_confirm_device.
 */
public final class ActivityConfirmDeviceBinding implements ViewBinding {
  /**
   * The outermost view of the layout, returned by getRoot with its concrete CoordinatorLayout type
   * rather than as a plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton physicalUnlockButton;

  @NonNull
  public final AppCompatButton pinButton;

  @NonNull
  public final AppCompatButton remoteButton;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after each of the eight lookups has returned a view, so none of these
   * fields can hold null.
   */
  private ActivityConfirmDeviceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull ImageView deviceImageView, @NonNull AppCompatButton physicalUnlockButton,
      @NonNull AppCompatButton pinButton, @NonNull AppCompatButton remoteButton,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
    this.physicalUnlockButton = physicalUnlockButton;
    this.pinButton = pinButton;
    this.remoteButton = remoteButton;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfirmDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the root gets no layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfirmDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards keeps the parent-derived layout parameters
    // on the root while this method keeps control of attachment.
    View root = inflater.inflate(R.layout.activity_confirm_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfirmDeviceBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a shared failure exit. Any null lookup breaks out with id set to
    // the view that was missing, and only full success returns from inside it.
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

      id = R.id.physicalUnlockButton;
      AppCompatButton physicalUnlockButton = ViewBindings.findChildViewById(rootView, id);
      if (physicalUnlockButton == null) {
        break missingId;
      }

      id = R.id.pinButton;
      AppCompatButton pinButton = ViewBindings.findChildViewById(rootView, id);
      if (pinButton == null) {
        break missingId;
      }

      id = R.id.remoteButton;
      AppCompatButton remoteButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteButton == null) {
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

      // The cast requires the layout root to be a CoordinatorLayout; the lookups above do not
      // check the root's own type.
      return new ActivityConfirmDeviceBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          deviceImageView, physicalUnlockButton, pinButton, remoteButton, scrollView, toolbar);
    }
    // Turns the numeric id into its resource name so the NullPointerException message identifies
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
