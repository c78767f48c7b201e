/*
 * Holds a frame root with a progress bar and an image child, found by id once at bind time.
 * Inflation always routes through bind, so every instance has both children. The two lookups run
 * in a fixed order and stop at the first miss.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewOnlineBadgeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final ImageView onlineImageView;

  private ViewOnlineBadgeBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar loadingView, @NonNull ImageView onlineImageView) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.onlineImageView = onlineImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOnlineBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attach set to false lets the layout pick up the parent's layout
   * parameters. The attach itself is a separate addView call, made only when attachToParent is
   * true.
   */
  @NonNull
  public static ViewOnlineBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_online_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOnlineBadgeBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    // Both children are looked up in order. If both are absent, id still holds loadingView's id
    // when the block is left, so the message names loadingView only.
    missingId: {
      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.onlineImageView;
      ImageView onlineImageView = ViewBindings.findChildViewById(rootView, id);
      if (onlineImageView == null) {
        break missingId;
      }

      return new ViewOnlineBadgeBinding((FrameLayout) rootView, loadingView, onlineImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
