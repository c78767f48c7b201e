/*
 * Gives typed access to the body text, continue button and toolbar of the
 * activity_firefly_pixel_calibration_intro layout, rooted in a LinearLayout. inflate builds the
 * views and delegates to bind. bind finds each child by ID beneath the root and either returns a
 * complete binding or throws naming the first child it could not locate. Fields are assigned once
 * in the private constructor, so a binding always refers to the views it was built from.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_firefly_pixel_calibration_intro.
 */
public final class ActivityFireflyPixelCalibrationIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityFireflyPixelCalibrationIntroBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bodyTextView, @NonNull AppCompatButton continueButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bodyTextView = bodyTextView;
    this.continueButton = continueButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFireflyPixelCalibrationIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no container: no parent layout parameters and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFireflyPixelCalibrationIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater; the flag is applied by the addView call
    // instead, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_firefly_pixel_calibration_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFireflyPixelCalibrationIntroBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before looking it up, so on a break, id identifies the view that
    // came back null. If continueButton is missing, toolbar is never looked up and the error names
    // R.id.continueButton.
    missingId: {
      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The type is inferred from the variable, so a view with this ID that is not a Toolbar
      // raises ClassCastException rather than returning null.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reachable when every lookup found its view. The root must be a LinearLayout for this
      // cast to succeed.
      return new ActivityFireflyPixelCalibrationIntroBinding((LinearLayout) rootView, bodyTextView,
          continueButton, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
