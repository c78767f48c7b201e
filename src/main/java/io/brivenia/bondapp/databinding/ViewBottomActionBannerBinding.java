/*
 * Gives typed access to the bottom action banner layout: its root FrameLayout plus a card, a close
 * button, an icon, a positive button and a title. Callers get an instance from an inflate method,
 * which builds the view tree and passes it to bind, or they call bind directly on a tree they
 * already hold. bind looks up each child in a fixed order and throws on the first one that is
 * absent, so a binding that is returned never holds a null view.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewBottomActionBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cardLayout;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final Button positiveButton;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument was
   * found.
   */
  private ViewBottomActionBannerBinding(@NonNull FrameLayout rootView,
      @NonNull CardView cardLayout, @NonNull ImageButton closeButton,
      @NonNull ImageView iconImageView, @NonNull Button positiveButton,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.cardLayout = cardLayout;
    this.closeButton = closeButton;
    this.iconImageView = iconImageView;
    this.positiveButton = positiveButton;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBottomActionBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new view detached, and with no parent there is nothing to supply the root's
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBottomActionBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attach false lets a non-null parent supply layout parameters without the inflater
    // adding the view; the addView below then attaches it. With attachToParent true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.view_bottom_action_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBottomActionBannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each step stores the id before its lookup, so a break leaves id naming the view that was not
    // found. For example, if cardLayout is found but closeButton is not, id holds R.id.closeButton
    // when control leaves the block.
    missingId: {
      id = R.id.cardLayout;
      CardView cardLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardLayout == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.positiveButton;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Only reached when all five lookups succeed. The cast requires the root to be a
      // FrameLayout; any other view type throws ClassCastException here.
      return new ViewBottomActionBannerBinding((FrameLayout) rootView, cardLayout, closeButton,
          iconImageView, positiveButton, titleTextView);
    }
    // Only reached through a break. getResourceName turns the integer id into its full resource
    // name, so the message names the view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
