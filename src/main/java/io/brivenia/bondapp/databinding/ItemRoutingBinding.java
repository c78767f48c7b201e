/*
 * Binds the item_routing layout: an icon, a title, a value and a secondary value text view, a
 * FrameLayout and a NotificationBadge under a ConstraintLayout root. Inflation passes the new tree
 * to bind, which resolves the six children by ID. It stops at the first absent one with an
 * exception naming it, and otherwise builds the binding through the private constructor.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.NotificationBadge;

/**
 * Every view field is final and non-null once constructed, so callers can use them without checks.
 */
public final class ItemRoutingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final FrameLayout secondaryLayout;

  @NonNull
  public final TextView secondaryValueTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final NotificationBadge upgradeBadgeView;

  @NonNull
  public final TextView valueTextView;

  private ItemRoutingBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView iconImageView,
      @NonNull FrameLayout secondaryLayout, @NonNull TextView secondaryValueTextView,
      @NonNull TextView titleTextView, @NonNull NotificationBadge upgradeBadgeView,
      @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.iconImageView = iconImageView;
    this.secondaryLayout = secondaryLayout;
    this.secondaryValueTextView = secondaryValueTextView;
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
  public static ItemRoutingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoutingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout's root, which bind requires;
    // addView below attaches it only on request.
    View root = inflater.inflate(R.layout.item_routing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoutingBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its ID.
    int id;
    missingId: {
      // Lookups follow field order, each setting id first, so a break leaves id naming the first
      // view not found.
      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      // The resource ID here is secondary_layout, written with an underscore, while the field it
      // fills is named secondaryLayout.
      id = R.id.secondary_layout;
      FrameLayout secondaryLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondaryLayout == null) {
        break missingId;
      }

      id = R.id.secondaryValueTextView;
      TextView secondaryValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryValueTextView == null) {
        break missingId;
      }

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

      // Fails with ClassCastException if the bound root is not a ConstraintLayout.
      return new ItemRoutingBinding((ConstraintLayout) rootView, iconImageView, secondaryLayout,
          secondaryValueTextView, titleTextView, upgradeBadgeView, valueTextView);
    }
    // getResourceName expands the numeric id into the full resource name placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
