/*
 * Wraps the activity_configure_device_ports layout in an object that holds typed references to its
 * root LinearLayout and six child views. Callers either inflate the layout through one of the
 * inflate methods or hand an already inflated tree to bind. Both paths end in bind, which looks up
 * every child by id and throws if any is absent. Instances are immutable once built, so the
 * references stay valid as long as the view tree does.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_configure_device_ports.
 */
public final class ActivityConfigureDevicePortsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final ImageView diagramImageView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way to get an instance, and every field was found in the tree
   * before construction.
   */
  private ActivityConfigureDevicePortsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cardContainer, @NonNull AppCompatButton continueButton,
      @NonNull ImageView deviceImageView, @NonNull ImageView diagramImageView,
      @NonNull TextView subtitleTextView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.continueButton = continueButton;
    this.deviceImageView = deviceImageView;
    this.diagramImageView = diagramImageView;
    this.subtitleTextView = subtitleTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfigureDevicePortsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigureDevicePortsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters for
    // the root; attaching is done separately below, so both cases share one path into bind.
    View root = inflater.inflate(R.layout.activity_configure_device_ports, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so that case needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigureDevicePortsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup searches the descendants of rootView for one id. The first lookup that comes
    // back null exits this block with id still holding that id, so if both continueButton and
    // toolbar were absent the message would name continueButton, which is checked earlier.
    missingId: {
      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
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

      id = R.id.diagramImageView;
      ImageView diagramImageView = ViewBindings.findChildViewById(rootView, id);
      if (diagramImageView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast assumes the layout's root is a
      // LinearLayout, so a different root type fails here with ClassCastException.
      return new ActivityConfigureDevicePortsBinding((LinearLayout) rootView, cardContainer,
          continueButton, deviceImageView, diagramImageView, subtitleTextView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
