/*
 * Maps the activity_recording_remote_instructions layout, rooted in a CoordinatorLayout, onto five
 * typed fields: two AppCompatButtons, an AppBarLayout, a NestedScrollView and a Toolbar. The
 * inflate overloads inflate the layout and delegate to bind. bind looks up the ids in alphabetical
 * field order and throws on the first one it cannot find, so any returned instance has all fields
 * non-null and fixed for its lifetime.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_recording_remote_instructions.
 */
public final class ActivityRecordingRemoteInstructionsBinding implements ViewBinding {
  /**
   * Not public. Callers get it from getRoot, which returns the CoordinatorLayout type rather than
   * plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppCompatButton advancedButton;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final AppCompatButton startButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityRecordingRemoteInstructionsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppCompatButton advancedButton, @NonNull AppBarLayout appBar,
      @NonNull NestedScrollView scrollView, @NonNull AppCompatButton startButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.advancedButton = advancedButton;
    this.appBar = appBar;
    this.scrollView = scrollView;
    this.startButton = startButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingRemoteInstructionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingRemoteInstructionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; passing parent only supplies layout parameters. attachToParent
    // true is honored by the addView call, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_recording_remote_instructions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingRemoteInstructionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // advancedButton is the first lookup, so a layout lacking it reports advancedButton
      // regardless of what else is missing.
      id = R.id.advancedButton;
      AppCompatButton advancedButton = ViewBindings.findChildViewById(rootView, id);
      if (advancedButton == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.startButton;
      AppCompatButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after all five lookups succeed, so a wrong root type surfaces as
      // ClassCastException, not as a missing id.
      return new ActivityRecordingRemoteInstructionsBinding((CoordinatorLayout) rootView,
          advancedButton, appBar, scrollView, startButton, toolbar);
    }
    // id still holds the value assigned just before the failed lookup. For a missing startButton,
    // the message ends in its resource name, package:id/startButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
