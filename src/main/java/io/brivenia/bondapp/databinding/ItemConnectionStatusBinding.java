/*
 * Wraps the item_connection_status layout: a ConstraintLayout root with an OnlineBadgeView and
 * three TextViews for status, subtitle and title. bind looks up the four children one after
 * another and builds the binding only if all are found; otherwise it throws with the name of the
 * first missing id. The root is stored twice, as the private rootView_ returned by getRoot and as
 * the public rootView field, and both refer to the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.OnlineBadgeView;

public final class ItemConnectionStatusBinding implements ViewBinding {
  /**
   * Backs getRoot. It carries an underscore because the name rootView is already taken by the
   * public field below.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final OnlineBadgeView onlineBadgeView;

  /**
   * Same view as rootView_, cast to ConstraintLayout in bind, so code can use either one.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView statusTextView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  private ItemConnectionStatusBinding(@NonNull ConstraintLayout rootView_,
      @NonNull OnlineBadgeView onlineBadgeView, @NonNull ConstraintLayout rootView,
      @NonNull TextView statusTextView, @NonNull TextView subtitleTextView,
      @NonNull TextView titleTextView) {
    this.rootView_ = rootView_;
    this.onlineBadgeView = onlineBadgeView;
    this.rootView = rootView;
    this.statusTextView = statusTextView;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ItemConnectionStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConnectionStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_connection_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConnectionStatusBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.onlineBadgeView;
      OnlineBadgeView onlineBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadgeView == null) {
        break missingId;
      }

      // This cast runs after the badge check, so a layout missing the badge reports that id before
      // a wrong root type could raise ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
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

      // The first and third arguments are the same root view, filling both rootView_ and rootView.
      return new ItemConnectionStatusBinding((ConstraintLayout) rootView, onlineBadgeView,
          rootLayout, statusTextView, subtitleTextView, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
