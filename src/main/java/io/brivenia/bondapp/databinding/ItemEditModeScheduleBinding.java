/*
 * Binds the item_edit_mode_schedule layout, whose root is a LinearLayout, to a checkbox image,
 * subtitle and title texts and a toggle switch. bind exposes the root twice, as the private
 * rootView returned by getRoot and as the public baseLayout. It then finds the four children by id
 * in order and throws a NullPointerException naming the first id it cannot find. inflate always
 * ends in bind, so every field of an instance is set.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemEditModeScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, not a separate child: bind casts the root itself into this field.
   */
  @NonNull
  public final LinearLayout baseLayout;

  @NonNull
  public final ImageView checkboxImageView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Switch toggleSwitch;

  private ItemEditModeScheduleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout baseLayout, @NonNull ImageView checkboxImageView,
      @NonNull TextView subtitleTextView, @NonNull TextView titleTextView,
      @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.baseLayout = baseLayout;
    this.checkboxImageView = checkboxImageView;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEditModeScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEditModeScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives layout params only; attaching happens below and needs parent to be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_edit_mode_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEditModeScheduleBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException at once, whatever children it has.
      LinearLayout baseLayout = (LinearLayout) rootView;
      id = R.id.checkboxImageView;
      ImageView checkboxImageView = ViewBindings.findChildViewById(rootView, id);
      if (checkboxImageView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.toggleSwitch;
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // rootView is cast again for the first argument, so the first two constructor arguments are
      // the same view.
      return new ItemEditModeScheduleBinding((LinearLayout) rootView, baseLayout, checkboxImageView,
          subtitleTextView, titleTextView, toggleSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
