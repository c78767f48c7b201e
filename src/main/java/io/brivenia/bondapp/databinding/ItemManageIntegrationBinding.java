/*
 * Binds item_manage_integration, a LinearLayout row with an icon, an AppCompatButton, a
 * NotificationBadge and title and value TextViews. Both inflate overloads end in bind, which
 * resolves the five children in a fixed order. bind either builds the binding or throws
 * NullPointerException naming the first child that is absent. Since every field is final and
 * non-null, code holding a binding can use all five views without checks.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.NotificationBadge;

/**
 * Typed handles to the views of R.layout.item_manage_integration.
 */
public final class ItemManageIntegrationBinding implements ViewBinding {
  /**
   * Private and returned only through getRoot, which gives callers the root typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final AppCompatButton integrationButton;

  /**
   * bind requires that a view with this id exists and is a NotificationBadge. A view of another
   * class fails the typed assignment with ClassCastException.
   */
  @NonNull
  public final NotificationBadge notificationBadge;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView valueTextView;

  private ItemManageIntegrationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView iconImageView, @NonNull AppCompatButton integrationButton,
      @NonNull NotificationBadge notificationBadge, @NonNull TextView titleTextView,
      @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.iconImageView = iconImageView;
    this.integrationButton = integrationButton;
    this.notificationBadge = notificationBadge;
    this.titleTextView = titleTextView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemManageIntegrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemManageIntegrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent never reaches LayoutInflater; parent only supplies layout params. Attaching
    // happens below, so bind still receives the row root.
    View root = inflater.inflate(R.layout.item_manage_integration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemManageIntegrationBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress. For example, with iconImageView present but
    // integrationButton missing, the message names integrationButton and no later view is looked
    // up.
    int id;
    missingId: {
      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.integrationButton;
      AppCompatButton integrationButton = ViewBindings.findChildViewById(rootView, id);
      if (integrationButton == null) {
        break missingId;
      }

      id = R.id.notificationBadge;
      NotificationBadge notificationBadge = ViewBindings.findChildViewById(rootView, id);
      if (notificationBadge == null) {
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

      return new ItemManageIntegrationBinding((LinearLayout) rootView, iconImageView,
          integrationButton, notificationBadge, titleTextView, valueTextView);
    }
    // getResourceName gives the "package:id/name" form of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
