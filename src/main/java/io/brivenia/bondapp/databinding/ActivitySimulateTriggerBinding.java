/*
 * Binds the activity_simulate_trigger layout. inflate builds the tree, and bind resolves six
 * required children by id. It returns typed final references, or throws an exception naming the
 * first id it could not find. The root is a LinearLayout that is exposed only through getRoot, and
 * it is cast only when the binding is constructed.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;

public final class ActivitySimulateTriggerBinding implements ViewBinding {
  /**
   * Returned by getRoot; unlike the coordinator-rooted bindings, this one has no public alias for
   * the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final TextView footerTextView;

  @NonNull
  public final TextView headerTextView;

  /**
   * The layout must declare this app view class, or a subclass of it, under this id, otherwise the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final RemoteControlButton remoteControlButton;

  @NonNull
  public final ConstraintLayout remoteControlButtonContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySimulateTriggerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actionTextView, @NonNull TextView footerTextView,
      @NonNull TextView headerTextView, @NonNull RemoteControlButton remoteControlButton,
      @NonNull ConstraintLayout remoteControlButtonContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.actionTextView = actionTextView;
    this.footerTextView = footerTextView;
    this.headerTextView = headerTextView;
    this.remoteControlButton = remoteControlButton;
    this.remoteControlButtonContainer = remoteControlButtonContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimulateTriggerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimulateTriggerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false with a given parent resolves the root's layout params without attaching
    // it. The addView below does the attaching and requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_simulate_trigger, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimulateTriggerBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its id.
    int id;
    // Each step stores its id before looking it up, so a break carries the failed id out of the
    // block. The six ids are checked in order, from actionTextView to toolbar.
    missingId: {
      id = R.id.actionTextView;
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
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

      id = R.id.remoteControlButton;
      RemoteControlButton remoteControlButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButton == null) {
        break missingId;
      }

      id = R.id.remoteControlButtonContainer;
      ConstraintLayout remoteControlButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButtonContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all six lookups pass. A root of the wrong type
      // that also lacks a child therefore throws NullPointerException, not ClassCastException.
      return new ActivitySimulateTriggerBinding((LinearLayout) rootView, actionTextView,
          footerTextView, headerTextView, remoteControlButton, remoteControlButtonContainer,
          toolbar);
    }
    // Example: if footerTextView is absent, id still holds R.id.footerTextView, and the message
    // ends with io.brivenia.bondapp:id/footerTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
