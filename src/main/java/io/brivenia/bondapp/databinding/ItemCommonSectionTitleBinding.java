/*
 * Wraps the item_common_section_title layout, a ConstraintLayout root with a required ImageView
 * and TextView. inflate hands the built tree to bind, which looks up each child in a fixed order,
 * image first and then text. It either returns a binding holding both views or throws for the
 * first one that is absent.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemCommonSectionTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView itemTextView;

  private ItemCommonSectionTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView, @NonNull TextView itemTextView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.itemTextView = itemTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommonSectionTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached view with no parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommonSectionTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_common_section_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommonSectionTitleBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so when both views are missing, only the image view's
    // id appears in the exception.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.itemTextView;
      TextView itemTextView = ViewBindings.findChildViewById(rootView, id);
      if (itemTextView == null) {
        break missingId;
      }

      // Both lookups succeeded, so every field passed to the constructor is non-null, as its
      // annotation states.
      return new ItemCommonSectionTitleBinding((ConstraintLayout) rootView, imageView,
          itemTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
