/*
 * Binds the item_bond layout, whose FrameLayout root holds eight required children. They are two
 * text views for a bridge name and location, a CardView, a ConstraintLayout, icon and connection
 * images, a ProgressBar and a NotificationBadge. inflate builds the tree and hands the root to
 * bind. bind looks each child up by id in declaration order and builds the holder only when all
 * are found. Callers then set text, images and visibility through the public final fields without
 * any further lookups.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.NotificationBadge;

/**
 * Typed handles to the views of R.layout.item_bond.
 */
public final class ItemBondBinding implements ViewBinding {
  /**
   * Declared as FrameLayout, so getRoot returns that type and bind casts the root to it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView bridgeLocationTextView;

  @NonNull
  public final TextView bridgeNameTextView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView connectedImageView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView deviceIconImageView;

  @NonNull
  public final ProgressBar loadingView;

  /**
   * Typed as the app's NotificationBadge, so the view with this id must be that class for the
   * assignment in bind to succeed.
   */
  @NonNull
  public final NotificationBadge upgradeBadge;

  private ItemBondBinding(@NonNull FrameLayout rootView, @NonNull TextView bridgeLocationTextView,
      @NonNull TextView bridgeNameTextView, @NonNull CardView cardView,
      @NonNull ImageView connectedImageView, @NonNull ConstraintLayout constraintLayout,
      @NonNull ImageView deviceIconImageView, @NonNull ProgressBar loadingView,
      @NonNull NotificationBadge upgradeBadge) {
    this.rootView = rootView;
    this.bridgeLocationTextView = bridgeLocationTextView;
    this.bridgeNameTextView = bridgeNameTextView;
    this.cardView = cardView;
    this.connectedImageView = connectedImageView;
    this.constraintLayout = constraintLayout;
    this.deviceIconImageView = deviceIconImageView;
    this.loadingView = loadingView;
    this.upgradeBadge = upgradeBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBondBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent and so no container layout params on the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is this layout's root. A given parent supplies
    // layout params only.
    View root = inflater.inflate(R.layout.item_bond, parent, false);
    // Pass false when another component will add the root, since a view can have only one parent.
    // With true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBondBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups each set id before searching, and the first null one breaks out with id naming
    // it. For example, if connectedImageView is missing, the later five are never searched and the
    // exception names connectedImageView.
    missingId: {
      id = R.id.bridgeLocationTextView;
      TextView bridgeLocationTextView = ViewBindings.findChildViewById(rootView, id);
      if (bridgeLocationTextView == null) {
        break missingId;
      }

      id = R.id.bridgeNameTextView;
      TextView bridgeNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (bridgeNameTextView == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.connectedImageView;
      ImageView connectedImageView = ViewBindings.findChildViewById(rootView, id);
      if (connectedImageView == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.deviceIconImageView;
      ImageView deviceIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceIconImageView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.upgradeBadge;
      NotificationBadge upgradeBadge = ViewBindings.findChildViewById(rootView, id);
      if (upgradeBadge == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a FrameLayout.
      return new ItemBondBinding((FrameLayout) rootView, bridgeLocationTextView, bridgeNameTextView,
          cardView, connectedImageView, constraintLayout, deviceIconImageView, loadingView,
          upgradeBadge);
    }
    // getResourceName yields the package:type/entry name of the first absent view for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
