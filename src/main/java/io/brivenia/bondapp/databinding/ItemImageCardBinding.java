/*
 * Inflates or wraps the item_image_card layout, rooted in a FrameLayout, and keeps typed
 * references to its card, image, text background and two text views. Both inflate overloads end in
 * bind. It looks up each child in a fixed order and builds the holder only when all five are
 * found; otherwise it throws with the name of the first missing ID.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemImageCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout textBackground;

  @NonNull
  public final TextView titleTextView;

  private ItemImageCardBinding(@NonNull FrameLayout rootView, @NonNull CardView cardView,
      @NonNull TextView descriptionTextView, @NonNull ImageView imageView,
      @NonNull LinearLayout textBackground, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.descriptionTextView = descriptionTextView;
    this.imageView = imageView;
    this.textBackground = textBackground;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImageCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImageCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given without attaching, so layout params match the parent type; the explicit
    // addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_image_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageCardBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labeled block to the error path. At that point id holds
    // the ID that was just tried. For example, if cardView is found but descriptionTextView is
    // not, id is R.id.descriptionTextView and the message names that view.
    missingId: {
      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textBackground;
      LinearLayout textBackground = ViewBindings.findChildViewById(rootView, id);
      if (textBackground == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root is cast only after all five lookups succeed, so a non-FrameLayout root that has
      // every child fails here with ClassCastException.
      return new ItemImageCardBinding((FrameLayout) rootView, cardView, descriptionTextView,
          imageView, textBackground, titleTextView);
    }
    // getResourceName turns the numeric ID back into its full resource name for the message.
    // Lookups after the first missing view never run, so only one missing ID is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
