/*
 * Binds the empty-state layout of the schedule list, which holds an add button and a subtitle
 * text. inflate creates the tree, attaches it to the parent only when asked, and passes it to
 * bind; bind looks up both children by ID under the root and returns them with the root. The
 * constructor is private, so every instance comes through bind.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.part_schedule_list_empty.
 */
public final class PartScheduleListEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton addScheduleButton;

  @NonNull
  public final TextView subtitleTextView;

  private PartScheduleListEmptyBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton addScheduleButton, @NonNull TextView subtitleTextView) {
    this.rootView = rootView;
    this.addScheduleButton = addScheduleButton;
    this.subtitleTextView = subtitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartScheduleListEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartScheduleListEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.part_schedule_list_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartScheduleListEmptyBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when one returns null and the block is left, id still names
    // the missing view; with both views absent, the add button's ID is the one reported.
    missingId: {
      id = R.id.addScheduleButton;
      AppCompatButton addScheduleButton = ViewBindings.findChildViewById(rootView, id);
      if (addScheduleButton == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind throws ClassCastException for a root of any
      // other type.
      return new PartScheduleListEmptyBinding((LinearLayout) rootView, addScheduleButton, subtitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
