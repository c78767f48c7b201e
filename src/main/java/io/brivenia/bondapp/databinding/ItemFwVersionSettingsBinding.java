/*
 * Binds the item_fw_version_settings layout, rooted in a ConstraintLayout, to a title text, a
 * value text and a NotificationBadge. inflate builds the tree and calls bind, which finds
 * titleTextView, upgradeBadgeView and valueTextView in that order. bind throws a
 * NullPointerException naming the first absent id, and otherwise casts the root and calls the
 * private constructor.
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
import io.brivenia.bondapp.shared.views.NotificationBadge;

public final class ItemFwVersionSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView titleTextView;

  /**
   * The view with this id must be a NotificationBadge; a view of another type fails with
   * ClassCastException when bind assigns the lookup result.
   */
  @NonNull
  public final NotificationBadge upgradeBadgeView;

  @NonNull
  public final TextView valueTextView;

  private ItemFwVersionSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView titleTextView, @NonNull NotificationBadge upgradeBadgeView,
      @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
    this.upgradeBadgeView = upgradeBadgeView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFwVersionSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFwVersionSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honored by the addView below, not by inflate, so parent must be non-null
    // whenever it is true.
    View root = inflater.inflate(R.layout.item_fw_version_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFwVersionSettingsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.upgradeBadgeView;
      NotificationBadge upgradeBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (upgradeBadgeView == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      // The ConstraintLayout cast comes last, so a root of another type is only reported after all
      // three children are found.
      return new ItemFwVersionSettingsBinding((ConstraintLayout) rootView, titleTextView,
          upgradeBadgeView, valueTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
