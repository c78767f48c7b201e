/*
 * Binds the time_picker_dialog layout, a ConstraintLayout holding a TimePicker, hour and minute
 * labels and a centre Guideline. Callers inflate it or bind an existing root. bind resolves the
 * four children in a fixed order and constructs the binding only when each one is found; otherwise
 * it throws NullPointerException with the name of the first id that failed.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * A view binding for {@link androidx.constraintlayout.widget.ConstraintLayout}.
 */
public final class TimePickerDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound and required like the other children, even though a Guideline draws nothing and only
   * serves as an anchor for constraints.
   */
  @NonNull
  public final Guideline centerGuideline;

  @NonNull
  public final TextView hoursLabel;

  @NonNull
  public final TextView minutesLabel;

  @NonNull
  public final TimePicker timePicker;

  private TimePickerDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline centerGuideline, @NonNull TextView hoursLabel,
      @NonNull TextView minutesLabel, @NonNull TimePicker timePicker) {
    this.rootView = rootView;
    this.centerGuideline = centerGuideline;
    this.hoursLabel = hoursLabel;
    this.minutesLabel = minutesLabel;
    this.timePicker = timePicker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimePickerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimePickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, passing parent lets the inflater give the root layout params from
    // parent without adding it. The addView below is the only attach step.
    View root = inflater.inflate(R.layout.time_picker_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimePickerDialogBinding bind(@NonNull View rootView) {
    int id;
    // Example: with centerGuideline and hoursLabel found but minutesLabel absent, the block breaks
    // with id equal to R.id.minutesLabel, and timePicker is never searched.
    missingId: {
      id = R.id.centerGuideline;
      Guideline centerGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerGuideline == null) {
        break missingId;
      }

      id = R.id.hoursLabel;
      TextView hoursLabel = ViewBindings.findChildViewById(rootView, id);
      if (hoursLabel == null) {
        break missingId;
      }

      id = R.id.minutesLabel;
      TextView minutesLabel = ViewBindings.findChildViewById(rootView, id);
      if (minutesLabel == null) {
        break missingId;
      }

      id = R.id.timePicker;
      TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
      if (timePicker == null) {
        break missingId;
      }

      return new TimePickerDialogBinding((ConstraintLayout) rootView, centerGuideline, hoursLabel,
          minutesLabel, timePicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
