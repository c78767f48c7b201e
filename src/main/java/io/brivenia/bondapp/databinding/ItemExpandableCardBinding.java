/*
 * Binds the item_expandable_card layout, whose root is a CardView, to its error text, icon and
 * title. bind stores the root both as contentLayout and as the private root returned by getRoot,
 * then looks up the three children in order. The first missing id ends the lookups and is named in
 * a NullPointerException; otherwise the private constructor builds the instance.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemExpandableCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Refers to the root card itself, so changes made through it also apply to the view returned by
   * getRoot.
   */
  @NonNull
  public final CardView contentLayout;

  @NonNull
  public final AppCompatTextView errorTextView;

  @NonNull
  public final AppCompatImageView iconImageView;

  @NonNull
  public final AppCompatTextView titleTextView;

  private ItemExpandableCardBinding(@NonNull CardView rootView,
      @NonNull CardView contentLayout, @NonNull AppCompatTextView errorTextView,
      @NonNull AppCompatImageView iconImageView, @NonNull AppCompatTextView titleTextView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.errorTextView = errorTextView;
    this.iconImageView = iconImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExpandableCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExpandableCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so parent only shapes layout params; addView below attaches on request
    // and requires a non-null parent then.
    View root = inflater.inflate(R.layout.item_expandable_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExpandableCardBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // Cast before any lookup: a root that isn't a CardView fails with ClassCastException before
      // the child ids are checked.
      CardView contentLayout = (CardView) rootView;
      id = R.id.errorTextView;
      AppCompatTextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      // If errorTextView is absent, iconImageView and titleTextView are not looked up at all, and
      // the message names errorTextView.
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      AppCompatImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      AppCompatTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      return new ItemExpandableCardBinding((CardView) rootView, contentLayout, errorTextView,
          iconImageView, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
