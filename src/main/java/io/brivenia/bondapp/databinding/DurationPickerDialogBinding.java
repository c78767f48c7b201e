/*
 * Binds the duration_picker_dialog layout, a LinearLayout root holding two NumberPickers named for
 * hours and minutes. inflate turns the layout into views and passes the root to bind. bind looks
 * up both pickers by id and either returns a holder with every field set or throws. Nothing here
 * sets the pickers' ranges, values or listeners, so callers must configure them after binding.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.duration_picker_dialog.
 */
public final class DurationPickerDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NumberPicker hoursPicker;

  @NonNull
  public final NumberPicker minutesPicker;

  private DurationPickerDialogBinding(@NonNull LinearLayout rootView,
      @NonNull NumberPicker hoursPicker, @NonNull NumberPicker minutesPicker) {
    this.rootView = rootView;
    this.hoursPicker = hoursPicker;
    this.minutesPicker = minutesPicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DurationPickerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): a detached root with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DurationPickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the result is this layout's root. It is added to parent only
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.duration_picker_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DurationPickerDialogBinding bind(@NonNull View rootView) {
    int id;
    // hoursPicker is checked first, so if both pickers are absent the exception names hoursPicker.
    // minutesPicker is searched only after hoursPicker is found.
    missingId: {
      id = R.id.hoursPicker;
      NumberPicker hoursPicker = ViewBindings.findChildViewById(rootView, id);
      if (hoursPicker == null) {
        break missingId;
      }

      id = R.id.minutesPicker;
      NumberPicker minutesPicker = ViewBindings.findChildViewById(rootView, id);
      if (minutesPicker == null) {
        break missingId;
      }

      return new DurationPickerDialogBinding((LinearLayout) rootView, hoursPicker, minutesPicker);
    }
    // The numeric id left by the failed step becomes its full resource name, giving a readable
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
