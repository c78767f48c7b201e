/*
 * Binds the timer_viewer_dialog layout, a ConstraintLayout showing a description, a ProgressBar
 * with its text, and a warning banner made of a nested ConstraintLayout, a text and an icon.
 * inflate creates the layout and passes the root to bind, which resolves all six children by id
 * before the private constructor runs. In StatusWarningBannerViewBinding the banner layout is the
 * root itself, but here warningBannerLayout is a separate child found by lookup, so it can be
 * reported missing.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * A view binding for {@link androidx.constraintlayout.widget.ConstraintLayout}.
 */
public final class TimerViewerDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressTextView;

  /**
   * A nested ConstraintLayout inside the root. Its warning text and icon are also looked up from
   * the root, so they only need to sit somewhere under it, not directly inside this layout.
   */
  @NonNull
  public final ConstraintLayout warningBannerLayout;

  @NonNull
  public final TextView warningDescriptionTextView;

  @NonNull
  public final ImageView warningIcon;

  private TimerViewerDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull ProgressBar progressBar,
      @NonNull TextView progressTextView, @NonNull ConstraintLayout warningBannerLayout,
      @NonNull TextView warningDescriptionTextView, @NonNull ImageView warningIcon) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.progressBar = progressBar;
    this.progressTextView = progressTextView;
    this.warningBannerLayout = warningBannerLayout;
    this.warningDescriptionTextView = warningDescriptionTextView;
    this.warningIcon = warningIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimerViewerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimerViewerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Created detached, using parent for layout params, and attached only when asked, so bind
    // always sees the dialog root.
    View root = inflater.inflate(R.layout.timer_viewer_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimerViewerDialogBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order. The first null breaks out with id still naming that view, and no
    // later view is searched.
    missingId: {
      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.warningBannerLayout;
      ConstraintLayout warningBannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningBannerLayout == null) {
        break missingId;
      }

      id = R.id.warningDescriptionTextView;
      TextView warningDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (warningDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.warningIcon;
      ImageView warningIcon = ViewBindings.findChildViewById(rootView, id);
      if (warningIcon == null) {
        break missingId;
      }

      return new TimerViewerDialogBinding((ConstraintLayout) rootView, descriptionTextView,
          progressBar, progressTextView, warningBannerLayout, warningDescriptionTextView,
          warningIcon);
    }
    // Turns the failing int id back into its resource name, so the exception says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
