/*
 * Inflates or wraps the item_loading_cell layout and exposes its Material
 * CircularProgressIndicator under a ConstraintLayout root. Either inflate overload passes the new
 * view to bind. bind requires the progress view and throws NullPointerException naming its ID if
 * the progress view is absent.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.brivenia.bondapp.R;

public final class ItemLoadingCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator progressView;

  private ItemLoadingCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator progressView) {
    this.rootView = rootView;
    this.progressView = progressView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLoadingCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLoadingCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed without attaching so layout params match it; the manual addView runs
    // only when attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_loading_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLoadingCellBinding bind(@NonNull View rootView) {
    // The found child must be a CircularProgressIndicator. A view with this ID but a different
    // class fails with ClassCastException, not the null check.
    CircularProgressIndicator progressView = ViewBindings.findChildViewById(rootView, R.id.progressView);
    if (progressView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.progressView);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast after the lookup succeeds, so a non-ConstraintLayout root that has the
    // progress view throws ClassCastException here.
    return new ItemLoadingCellBinding((ConstraintLayout) rootView, progressView);
  }
}
