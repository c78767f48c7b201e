/*
 * Holds typed references to the views of the cloud device settings layout. There are three
 * ConstraintLayout containers and six TextView views, plus a scroll view and a toolbar. The
 * inflate overloads inflate the layout resource and pass the root to bind. bind looks up each
 * required child by id in a fixed order, and stops at the first one missing with a
 * NullPointerException naming that resource. Instances exist only after every lookup succeeds,
 * because the constructor is private. The root LinearLayout is kept both in the private root field
 * that getRoot returns and in the public rootView field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityCloudDeviceSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same instance as rootView.
   */
  @NonNull
  private final LinearLayout root;

  /**
   * Each container and its two text views are found independently by id below the root. Nothing
   * checks that the text views sit inside the container.
   */
  @NonNull
  public final ConstraintLayout bondIdContainer;

  @NonNull
  public final TextView bondIdTextView;

  @NonNull
  public final TextView bondIdValueTextView;

  @NonNull
  public final ConstraintLayout locationContainer;

  @NonNull
  public final TextView locationTextView;

  @NonNull
  public final TextView locationValueTextView;

  @NonNull
  public final ConstraintLayout nameContainer;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView nameValueTextView;

  /**
   * The root cast to LinearLayout rather than a view found by id. It never triggers the
   * missing-view error.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityCloudDeviceSettingsBinding(@NonNull LinearLayout root,
      @NonNull ConstraintLayout bondIdContainer, @NonNull TextView bondIdTextView,
      @NonNull TextView bondIdValueTextView, @NonNull ConstraintLayout locationContainer,
      @NonNull TextView locationTextView, @NonNull TextView locationValueTextView,
      @NonNull ConstraintLayout nameContainer, @NonNull TextView nameTextView,
      @NonNull TextView nameValueTextView, @NonNull LinearLayout rootView,
      @NonNull ScrollView scrollView, @NonNull Toolbar toolbar) {
    this.root = root;
    this.bondIdContainer = bondIdContainer;
    this.bondIdTextView = bondIdTextView;
    this.bondIdValueTextView = bondIdValueTextView;
    this.locationContainer = locationContainer;
    this.locationTextView = locationTextView;
    this.locationValueTextView = locationValueTextView;
    this.nameContainer = nameContainer;
    this.nameTextView = nameTextView;
    this.nameValueTextView = nameValueTextView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityCloudDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root has no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloudDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even for a given parent, so the parent only supplies layout params.
    // The explicit addView below attaches the root and needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_cloud_device_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCloudDeviceSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // A break leaves this block with id set to the failed lookup and skips the return. Lookups
    // after the failed one never run.
    missingId: {
      id = R.id.bondIdContainer;
      ConstraintLayout bondIdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bondIdContainer == null) {
        break missingId;
      }

      id = R.id.bondIdTextView;
      TextView bondIdTextView = ViewBindings.findChildViewById(rootView, id);
      if (bondIdTextView == null) {
        break missingId;
      }

      id = R.id.bondIdValueTextView;
      TextView bondIdValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (bondIdValueTextView == null) {
        break missingId;
      }

      id = R.id.locationContainer;
      ConstraintLayout locationContainer = ViewBindings.findChildViewById(rootView, id);
      if (locationContainer == null) {
        break missingId;
      }

      id = R.id.locationTextView;
      TextView locationTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationTextView == null) {
        break missingId;
      }

      id = R.id.locationValueTextView;
      TextView locationValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (locationValueTextView == null) {
        break missingId;
      }

      id = R.id.nameContainer;
      ConstraintLayout nameContainer = ViewBindings.findChildViewById(rootView, id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.nameValueTextView;
      TextView nameValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameValueTextView == null) {
        break missingId;
      }

      // Placed after the nine child lookups, so a missing child among them is reported before any
      // cast failure. The underscore separates it from the rootView parameter.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The first argument and rootView_ are one object, so root and rootView hold the same view.
      return new ActivityCloudDeviceSettingsBinding((LinearLayout) rootView, bondIdContainer,
          bondIdTextView, bondIdValueTextView, locationContainer, locationTextView,
          locationValueTextView, nameContainer, nameTextView, nameValueTextView, rootView_,
          scrollView, toolbar);
    }
    // getResourceName returns package:id/entry. If nameValueTextView is the first view missing, id
    // still holds R.id.nameValueTextView, and the message ends in :id/nameValueTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
