/*
 * Wraps the item_connection_status_settings layout: a ConstraintLayout root with a connected
 * ImageView, a syncing ProgressBar, and title and value TextViews. bind checks the four children
 * in order and either returns a binding with all of them or throws naming the first id it cannot
 * find. Callers reach the views through the public fields. The root is reachable both from getRoot
 * and from the public rootView field, which hold the same view.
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

public final class ItemConnectionStatusSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final ImageView connectedImageView;

  /**
   * Same object as rootView_, set from the cast root in bind.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar syncingView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView valueTextView;

  private ItemConnectionStatusSettingsBinding(@NonNull ConstraintLayout rootView_,
      @NonNull ImageView connectedImageView, @NonNull ConstraintLayout rootView,
      @NonNull ProgressBar syncingView, @NonNull TextView titleTextView,
      @NonNull TextView valueTextView) {
    this.rootView_ = rootView_;
    this.connectedImageView = connectedImageView;
    this.rootView = rootView;
    this.syncingView = syncingView;
    this.titleTextView = titleTextView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ItemConnectionStatusSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConnectionStatusSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_connection_status_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConnectionStatusSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.connectedImageView;
      ImageView connectedImageView = ViewBindings.findChildViewById(rootView, id);
      if (connectedImageView == null) {
        break missingId;
      }

      // Because this cast comes before the remaining lookups, a root that is not a
      // ConstraintLayout fails with ClassCastException only once connectedImageView has been
      // found.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      // The lookups after the cast still search from the original rootView, not from rootLayout;
      // both name the same view.
      id = R.id.syncingView;
      ProgressBar syncingView = ViewBindings.findChildViewById(rootView, id);
      if (syncingView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      // rootView goes in twice, once cast for getRoot and once as rootLayout, so both root fields
      // end up identical.
      return new ItemConnectionStatusSettingsBinding((ConstraintLayout) rootView,
          connectedImageView, rootLayout, syncingView, titleTextView, valueTextView);
    }
    // Reached only by a break, with id still set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
