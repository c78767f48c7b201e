/*
 * Binds the item_section layout: a ConstraintLayout holding a section label and a FlexboxLayout.
 * inflate leads into bind, which requires both children and throws a NullPointerException naming
 * the first one it cannot find. Every field is final and set only in the private constructor.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import io.brivenia.bondapp.R;

public final class ItemSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A container for child views laid out in wrapping rows; nothing in this class adds children to
   * it.
   */
  @NonNull
  public final FlexboxLayout flexboxLayout;

  @NonNull
  public final TextView sectionTextView;

  private ItemSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull FlexboxLayout flexboxLayout, @NonNull TextView sectionTextView) {
    this.rootView = rootView;
    this.flexboxLayout = flexboxLayout;
    this.sectionTextView = sectionTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root; a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.item_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionBinding bind(@NonNull View rootView) {
    // Reports the id of the first required view that is missing.
    int id;
    // flexboxLayout is checked first. If both children are missing, the message names
    // flexboxLayout even though sectionTextView is absent too.
    missingId: {
      id = R.id.flexboxLayout;
      FlexboxLayout flexboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (flexboxLayout == null) {
        break missingId;
      }

      id = R.id.sectionTextView;
      TextView sectionTextView = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextView == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a ConstraintLayout.
      return new ItemSectionBinding((ConstraintLayout) rootView, flexboxLayout, sectionTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
