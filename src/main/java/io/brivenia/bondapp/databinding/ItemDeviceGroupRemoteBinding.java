/*
 * Wraps an inflated item_device_group_remote layout and holds direct references to its eleven
 * named child views, so callers don't repeat view lookups. The inflate methods build the view tree
 * from the layout resource and pass its root to bind. bind finds each child by id in a fixed order
 * and only then calls the private constructor. Because bind is the only path to an instance, every
 * public field is non-null once an object exists. A missing child stops the lookups at the first
 * gap and raises a NullPointerException naming that id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.OnlineBadgeView;
import io.brivenia.bondapp.shared.views.StatusWarningBanner;

public final class ItemDeviceGroupRemoteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView chevronImageView;

  @NonNull
  public final TextView deviceCountTextView;

  @NonNull
  public final ImageView deviceIconImageView;

  @NonNull
  public final View divider;

  @NonNull
  public final FlexboxLayout flexboxLayout;

  @NonNull
  public final ConstraintLayout groupHeaderLayout;

  @NonNull
  public final TextView groupNameTextView;

  @NonNull
  public final OnlineBadgeView onlineBadgeView;

  @NonNull
  public final ImageView scheduleBadge;

  @NonNull
  public final StatusWarningBanner warningBannerLayout;

  /**
   * Private, so bind, which checks each view before passing it in, is the only way to build an
   * instance; arguments are stored as given.
   */
  private ItemDeviceGroupRemoteBinding(@NonNull FrameLayout rootView, @NonNull CardView cardView,
      @NonNull ImageView chevronImageView, @NonNull TextView deviceCountTextView,
      @NonNull ImageView deviceIconImageView, @NonNull View divider,
      @NonNull FlexboxLayout flexboxLayout, @NonNull ConstraintLayout groupHeaderLayout,
      @NonNull TextView groupNameTextView, @NonNull OnlineBadgeView onlineBadgeView,
      @NonNull ImageView scheduleBadge, @NonNull StatusWarningBanner warningBannerLayout) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.chevronImageView = chevronImageView;
    this.deviceCountTextView = deviceCountTextView;
    this.deviceIconImageView = deviceIconImageView;
    this.divider = divider;
    this.flexboxLayout = flexboxLayout;
    this.groupHeaderLayout = groupHeaderLayout;
    this.groupNameTextView = groupNameTextView;
    this.onlineBadgeView = onlineBadgeView;
    this.scheduleBadge = scheduleBadge;
    this.warningBannerLayout = warningBannerLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same view that was passed to bind, typed as FrameLayout.
    return rootView;
  }

  @NonNull
  public static ItemDeviceGroupRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceGroupRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when the caller asked to attach, so parent only
    // supplies layout params here and the explicit addView below does the attaching; if
    // attachToParent is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_device_group_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a layout missing a child view throws only after root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Validates rootView as this layout's root: every lookup must succeed, and the final cast needs
   * rootView to be a FrameLayout, otherwise a ClassCastException is thrown.
   */
  @NonNull
  public static ItemDeviceGroupRemoteBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with one break,
    // skipping the remaining lookups and the constructor; control leaves the block this way only
    // on failure, since success returns inside it.
    missingId: {
      id = R.id.cardView;
      // A null result means no view with this id was found; for example, if cardView is present
      // but chevronImageView is not, id ends as R.id.chevronImageView and the exception names that
      // resource.
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.chevronImageView;
      ImageView chevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (chevronImageView == null) {
        break missingId;
      }

      id = R.id.deviceCountTextView;
      TextView deviceCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (deviceCountTextView == null) {
        break missingId;
      }

      id = R.id.deviceIconImageView;
      ImageView deviceIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceIconImageView == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.flexboxLayout;
      FlexboxLayout flexboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (flexboxLayout == null) {
        break missingId;
      }

      id = R.id.groupHeaderLayout;
      ConstraintLayout groupHeaderLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderLayout == null) {
        break missingId;
      }

      id = R.id.groupNameTextView;
      TextView groupNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (groupNameTextView == null) {
        break missingId;
      }

      id = R.id.onlineBadgeView;
      OnlineBadgeView onlineBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadgeView == null) {
        break missingId;
      }

      id = R.id.scheduleBadge;
      ImageView scheduleBadge = ViewBindings.findChildViewById(rootView, id);
      if (scheduleBadge == null) {
        break missingId;
      }

      id = R.id.warningBannerLayout;
      StatusWarningBanner warningBannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningBannerLayout == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned a view.
      return new ItemDeviceGroupRemoteBinding((FrameLayout) rootView, cardView, chevronImageView,
          deviceCountTextView, deviceIconImageView, divider, flexboxLayout, groupHeaderLayout,
          groupNameTextView, onlineBadgeView, scheduleBadge, warningBannerLayout);
    }
    // getResourceName turns the int id into its full package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
