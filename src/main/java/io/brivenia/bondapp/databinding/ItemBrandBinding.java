/*
 * Binds the item_brand layout, a LinearLayout root with a brand ImageView, a branding TextView and
 * a website button. inflate builds the tree and passes the root to bind. bind resolves the three
 * children by id and returns a holder with all of them or throws. Nothing here attaches a click
 * listener to websiteButton, so callers must add one.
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

/**
 * Typed handles to the views of R.layout.item_brand.
 */
public final class ItemBrandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView brandImageView;

  @NonNull
  public final TextView brandingTextView;

  @NonNull
  public final AppCompatButton websiteButton;

  private ItemBrandBinding(@NonNull LinearLayout rootView, @NonNull ImageView brandImageView,
      @NonNull TextView brandingTextView, @NonNull AppCompatButton websiteButton) {
    this.rootView = rootView;
    this.brandImageView = brandImageView;
    this.brandingTextView = brandingTextView;
    this.websiteButton = websiteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrandBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), giving a detached root without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root. It is added to parent
    // only below.
    View root = inflater.inflate(R.layout.item_brand, parent, false);
    // attachToParent true needs a non-null parent that will become the root's only parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrandBinding bind(@NonNull View rootView) {
    int id;
    // Order is image, text, button, and id keeps the step that failed. If brandingTextView is
    // absent, websiteButton is never searched and the message names brandingTextView.
    missingId: {
      id = R.id.brandImageView;
      ImageView brandImageView = ViewBindings.findChildViewById(rootView, id);
      if (brandImageView == null) {
        break missingId;
      }

      id = R.id.brandingTextView;
      TextView brandingTextView = ViewBindings.findChildViewById(rootView, id);
      if (brandingTextView == null) {
        break missingId;
      }

      id = R.id.websiteButton;
      AppCompatButton websiteButton = ViewBindings.findChildViewById(rootView, id);
      if (websiteButton == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemBrandBinding((LinearLayout) rootView, brandImageView, brandingTextView,
          websiteButton);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
