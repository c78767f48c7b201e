/*
 * Binds the timer_picker_dialog layout, a ConstraintLayout with the same picker, label and
 * guideline fields as TimePickerDialogBinding plus top and bottom MaterialDividers, a description
 * text and a bottom text. Both inflate overloads end in bind, which checks eight children by id in
 * the order written and builds the binding only once all are found. A missing child produces a
 * NullPointerException naming that id. A root that is not a ConstraintLayout fails the cast at
 * construction with ClassCastException.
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

import com.google.android.material.divider.MaterialDivider;

import io.brivenia.bondapp.R;

/**
 * A view binding for {@link androidx.constraintlayout.widget.ConstraintLayout}.
 */
public final class TimerPickerDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view that bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialDivider bottomDivider;

  @NonNull
  public final TextView bottomTextView;

  @NonNull
  public final Guideline centerGuideline;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextView hoursLabel;

  @NonNull
  public final TextView minutesLabel;

  @NonNull
  public final TimePicker timePicker;

  @NonNull
  public final MaterialDivider topDivider;

  private TimerPickerDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialDivider bottomDivider, @NonNull TextView bottomTextView,
      @NonNull Guideline centerGuideline, @NonNull TextView descriptionTextView,
      @NonNull TextView hoursLabel, @NonNull TextView minutesLabel,
      @NonNull TimePicker timePicker, @NonNull MaterialDivider topDivider) {
    this.rootView = rootView;
    this.bottomDivider = bottomDivider;
    this.bottomTextView = bottomTextView;
    this.centerGuideline = centerGuideline;
    this.descriptionTextView = descriptionTextView;
    this.hoursLabel = hoursLabel;
    this.minutesLabel = minutesLabel;
    this.timePicker = timePicker;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimerPickerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent: the root gets no layout params derived from a parent and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimerPickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.timer_picker_dialog, parent, false);
    if (attachToParent) {
      // Calls addView on parent directly, so parent must be non-null whenever attachToParent is
      // true. The binding still wraps the layout root, not parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimerPickerDialogBinding bind(@NonNull View rootView) {
    int id;
    // id is written before every lookup, so when a search returns null the break leaves the
    // failing id behind for the message below. For example, if only topDivider is absent, all
    // seven earlier lookups succeed and id equals R.id.topDivider.
    missingId: {
      id = R.id.bottomDivider;
      MaterialDivider bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.bottomTextView;
      TextView bottomTextView = ViewBindings.findChildViewById(rootView, id);
      if (bottomTextView == null) {
        break missingId;
      }

      id = R.id.centerGuideline;
      Guideline centerGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerGuideline == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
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

      id = R.id.topDivider;
      MaterialDivider topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null, which is what lets every field
      // carry @NonNull.
      return new TimerPickerDialogBinding((ConstraintLayout) rootView, bottomDivider, bottomTextView,
          centerGuideline, descriptionTextView, hoursLabel, minutesLabel, timePicker, topDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
