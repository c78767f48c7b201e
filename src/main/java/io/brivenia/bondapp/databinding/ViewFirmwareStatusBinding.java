/*
 * Binds the firmware status layout: a LinearLayout root holding title, subtitle and message text,
 * plus a progress area built from a FrameLayout container, a ProgressBar, an image and a progress
 * label. Callers inflate it, or pass an existing tree, and bind resolves all seven children in a
 * fixed order, throwing on the first that is missing. The resulting object only holds references;
 * updating progress or text is left to the code that owns the binding.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * The progress bar, progress image and progress text are held as separate fields next to the
 * progressLayout that contains them, so callers reach each one directly without going through the
 * container.
 */
public final class ViewFirmwareStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView progressImageView;

  @NonNull
  public final FrameLayout progressLayout;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Called only after bind has found every view, so none of these fields is ever null.
   */
  private ViewFirmwareStatusBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageTextView, @NonNull ProgressBar progressBar,
      @NonNull ImageView progressImageView, @NonNull FrameLayout progressLayout,
      @NonNull TextView progressTextView, @NonNull TextView subtitleTextView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.messageTextView = messageTextView;
    this.progressBar = progressBar;
    this.progressImageView = progressImageView;
    this.progressLayout = progressLayout;
    this.progressTextView = progressTextView;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFirmwareStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFirmwareStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; when attachToParent is true, addView below does it,
    // and that call needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_firmware_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFirmwareStatusBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each id is assigned before its lookup, so a break carries out the id of the view just
    // searched for. For example, with messageTextView and progressBar present but
    // progressImageView absent, the third step breaks and id equals R.id.progressImageView.
    missingId: {
      id = R.id.messageTextView;
      TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressImageView;
      ImageView progressImageView = ViewBindings.findChildViewById(rootView, id);
      if (progressImageView == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      // progressLayout is looked up as its own id, separately from the views inside it.
      FrameLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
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

      // The cast requires a LinearLayout root; a different root type throws ClassCastException
      // before the binding is built.
      return new ViewFirmwareStatusBinding((LinearLayout) rootView, messageTextView, progressBar,
          progressImageView, progressLayout, progressTextView, subtitleTextView, titleTextView);
    }
    // Resolving the id to its resource name makes the exception message show which layout child
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
