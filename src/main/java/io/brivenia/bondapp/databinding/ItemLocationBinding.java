/*
 * Inflates or wraps the item_location layout, a LinearLayout row with a check image and an item
 * text view, and exposes both as typed fields. Each inflate overload feeds bind. bind finds the
 * check image first and the text view second, and it builds the holder only when both are present.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkImageView;

  @NonNull
  public final TextView itemTextView;

  private ItemLocationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView checkImageView, @NonNull TextView itemTextView) {
    this.rootView = rootView;
    this.checkImageView = checkImageView;
    this.itemTextView = itemTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching, so layout params suit that parent;
    // attachToParent true adds it by hand and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocationBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves the missing one in id. If checkImageView is
    // absent, the message names R.id.checkImageView and itemTextView is never looked up.
    missingId: {
      id = R.id.checkImageView;
      ImageView checkImageView = ViewBindings.findChildViewById(rootView, id);
      if (checkImageView == null) {
        break missingId;
      }

      id = R.id.itemTextView;
      TextView itemTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTextView == null) {
        break missingId;
      }

      // The LinearLayout cast happens only once both children are found, so a wrong root type
      // surfaces as ClassCastException.
      return new ItemLocationBinding((LinearLayout) rootView, checkImageView, itemTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
