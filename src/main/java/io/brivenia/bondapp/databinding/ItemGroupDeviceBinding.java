/*
 * Binds the item_group_device layout, rooted in a FrameLayout, to its card, device-type image,
 * name text, online badge, schedule badge and upgrade badge. The root is held twice: privately as
 * rootView_, which getRoot returns, and publicly as rootView; bind fills both with the same view.
 * bind looks up six children in order and throws a NullPointerException naming the first absent
 * id. Only after all six are found does it build the instance through the private constructor.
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

public final class ItemGroupDeviceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView_;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView deviceTypesImageView;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final OnlineBadgeView onlineBadgeView;

  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView scheduleBadge;

  @NonNull
  public final NotificationBadge upgradeBadge;

  /**
   * Parameter order mirrors the fields, so rootView_ is first and rootView sixth; bind passes the
   * same root view for both.
   */
  private ItemGroupDeviceBinding(@NonNull FrameLayout rootView_, @NonNull CardView cardView,
      @NonNull ImageView deviceTypesImageView, @NonNull TextView nameTextView,
      @NonNull OnlineBadgeView onlineBadgeView, @NonNull FrameLayout rootView,
      @NonNull ImageView scheduleBadge, @NonNull NotificationBadge upgradeBadge) {
    this.rootView_ = rootView_;
    this.cardView = cardView;
    this.deviceTypesImageView = deviceTypesImageView;
    this.nameTextView = nameTextView;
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
  public static ItemGroupDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; addView below attaches only when asked, and needs a non-null parent
    // then.
    View root = inflater.inflate(R.layout.item_group_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupDeviceBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.deviceTypesImageView;
      ImageView deviceTypesImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceTypesImageView == null) {
        break missingId;
      }

      // The name text is looked up under R.id.name_text_view while the field is nameTextView; that
      // resource name is what a missing-view message would show.
      id = R.id.name_text_view;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.onlineBadgeView;
      OnlineBadgeView onlineBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadgeView == null) {
        break missingId;
      }

      // This cast sits between lookups, so a root that is not a FrameLayout throws
      // ClassCastException only after the first four children were found, and before scheduleBadge
      // and upgradeBadge are checked.
      FrameLayout rootView_ = (FrameLayout) rootView;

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

      // The first argument and rootView_ are the same cast root, so the rootView_ and rootView
      // fields hold one object.
      return new ItemGroupDeviceBinding((FrameLayout) rootView, cardView, deviceTypesImageView,
          nameTextView, onlineBadgeView, rootView_, scheduleBadge, upgradeBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
