/*
 * Wraps the item_device layout, a FrameLayout root with seven required children: two icon
 * ImageViews, a CardView, a name TextView, an OnlineBadgeView, a schedule ImageView and a
 * NotificationBadge. bind finds them in a fixed order and builds the binding only when all seven
 * exist. The first missing one ends the search, and its resource name goes into the thrown
 * NullPointerException. The root is kept twice, privately for getRoot and publicly as rootView,
 * and both hold the same FrameLayout.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.NotificationBadge;
import io.brivenia.bondapp.shared.views.OnlineBadgeView;

public final class ItemDeviceBinding implements ViewBinding {
  /**
   * Returned by getRoot; the public rootView field below refers to the same view.
   */
  @NonNull
  private final FrameLayout rootView_;

  @NonNull
  public final ImageView batteryIconImageView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView deviceIconImageView;

  @NonNull
  public final TextView deviceNameTextView;

  @NonNull
  public final OnlineBadgeView onlineBadgeView;

  @NonNull
  public final FrameLayout rootView;

  /**
   * A plain ImageView, unlike upgradeBadge, which uses the NotificationBadge type.
   */
  @NonNull
  public final ImageView scheduleBadge;

  @NonNull
  public final NotificationBadge upgradeBadge;

  private ItemDeviceBinding(@NonNull FrameLayout rootView_,
      @NonNull ImageView batteryIconImageView, @NonNull CardView cardView,
      @NonNull ImageView deviceIconImageView, @NonNull TextView deviceNameTextView,
      @NonNull OnlineBadgeView onlineBadgeView, @NonNull FrameLayout rootView,
      @NonNull ImageView scheduleBadge, @NonNull NotificationBadge upgradeBadge) {
    this.rootView_ = rootView_;
    this.batteryIconImageView = batteryIconImageView;
    this.cardView = cardView;
    this.deviceIconImageView = deviceIconImageView;
    this.deviceNameTextView = deviceNameTextView;
    this.onlineBadgeView = onlineBadgeView;
    this.rootView = rootView;
    this.scheduleBadge = scheduleBadge;
    this.upgradeBadge = upgradeBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create layout params suited to that container while still
    // returning the root unattached.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is battery icon, card, device icon, name, online badge, schedule badge,
    // upgrade badge. For example, if both cardView and upgradeBadge are absent, the exception
    // names the cardView id, because its break comes first.
    missingId: {
      id = R.id.batteryIconImageView;
      ImageView batteryIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (batteryIconImageView == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.deviceIconImageView;
      ImageView deviceIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceIconImageView == null) {
        break missingId;
      }

      id = R.id.deviceNameTextView;
      TextView deviceNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameTextView == null) {
        break missingId;
      }

      id = R.id.onlineBadgeView;
      OnlineBadgeView onlineBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadgeView == null) {
        break missingId;
      }

      // The cast happens between the fifth and sixth lookups, so a wrong root type throws
      // ClassCastException only after the first five views were found.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.scheduleBadge;
      ImageView scheduleBadge = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBadge == null) {
        break missingId;
      }

      id = R.id.upgradeBadge;
      NotificationBadge upgradeBadge = ViewBindings.findChildViewById(rootView, id);
      if (upgradeBadge == null) {
        break missingId;
      }

      // rootView is passed as both the first and the seventh argument, once cast inline and once
      // as rootLayout.
      return new ItemDeviceBinding((FrameLayout) rootView, batteryIconImageView, cardView,
          deviceIconImageView, deviceNameTextView, onlineBadgeView, rootLayout, scheduleBadge,
          upgradeBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
