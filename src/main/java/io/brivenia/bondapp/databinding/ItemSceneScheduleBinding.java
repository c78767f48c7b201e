/*
 * Binds the item_scene_schedule layout, a ConstraintLayout that holds an icon and a text view.
 * inflate creates the layout and passes it to bind, which looks up both children by id and either
 * builds the binding or throws, naming the first id it could not find.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemSceneScheduleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView scheduleIconImageView;

  @NonNull
  public final AppCompatTextView scheduleTextView;

  private ItemSceneScheduleBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView scheduleIconImageView,
      @NonNull AppCompatTextView scheduleTextView) {
    this.rootView = rootView;
    this.scheduleIconImageView = scheduleIconImageView;
    this.scheduleTextView = scheduleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSceneScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent and never attaches the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSceneScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root itself. When attaching is
    // requested, the parent must not be null.
    View root = inflater.inflate(R.layout.item_scene_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSceneScheduleBinding bind(@NonNull View rootView) {
    // Reports the id of the first required view that is missing.
    int id;
    // The icon is checked before the text. If both are missing, the message names
    // scheduleIconImageView, because id still holds that value when the block is left.
    missingId: {
      id = R.id.scheduleIconImageView;
      AppCompatImageView scheduleIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleIconImageView == null) {
        break missingId;
      }

      id = R.id.scheduleTextView;
      AppCompatTextView scheduleTextView = ViewBindings.findChildViewById(rootView, id);
      if (scheduleTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the given view is not a ConstraintLayout.
      return new ItemSceneScheduleBinding((ConstraintLayout) rootView, scheduleIconImageView,
          scheduleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
