/*
 * Binds the power-button layout to three image views held under a ConstraintLayout root. Callers
 * inflate with or without a parent, and both paths end in bind. bind looks up the aura, button and
 * remote images in that order and refuses to build the object unless all three exist. The root
 * cast comes last, so a missing child is reported before a wrong root type would be.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewRemotePowerButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView powerAuraImageView;

  @NonNull
  public final ImageView powerButtonImageView;

  @NonNull
  public final ImageView remoteImageView;

  private ViewRemotePowerButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView powerAuraImageView, @NonNull ImageView powerButtonImageView,
      @NonNull ImageView remoteImageView) {
    this.rootView = rootView;
    this.powerAuraImageView = powerAuraImageView;
    this.powerButtonImageView = powerButtonImageView;
    this.remoteImageView = remoteImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRemotePowerButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, the returned root has no parent yet and the caller must add it.
   * With true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static ViewRemotePowerButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_remote_power_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRemotePowerButtonBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.powerAuraImageView;
      ImageView powerAuraImageView = ViewBindings.findChildViewById(rootView, id);
      if (powerAuraImageView == null) {
        break missingId;
      }

      // id is reassigned before each lookup, so when any lookup misses, the code after the block
      // reads that child's id. For example, a missing remote image leaves remoteImageView's id for
      // getResourceName.
      id = R.id.powerButtonImageView;
      ImageView powerButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (powerButtonImageView == null) {
        break missingId;
      }

      id = R.id.remoteImageView;
      ImageView remoteImageView = ViewBindings.findChildViewById(rootView, id);
      if (remoteImageView == null) {
        break missingId;
      }

      return new ViewRemotePowerButtonBinding((ConstraintLayout) rootView, powerAuraImageView,
          powerButtonImageView, remoteImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
