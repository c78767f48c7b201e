/*
 * Binds a selection card whose root is itself a MaterialCardView holding a content row, three
 * images and two text views. bind casts the root first, then looks up the six children in order,
 * and builds the binding only when all are found. The cardView field and getRoot both return the
 * root object, so either can be used to reach the card.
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

import com.google.android.material.card.MaterialCardView;

import io.brivenia.bondapp.R;

public final class ViewSelectionCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Holds the same object as rootView; it comes from the cast in bind rather than from an id
   * lookup.
   */
  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final LinearLayout contentRow;

  @NonNull
  public final ImageView leftIconImageView;

  @NonNull
  public final ImageView rightIconImageView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final ImageView trailingImageView;

  private ViewSelectionCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardView, @NonNull LinearLayout contentRow,
      @NonNull ImageView leftIconImageView, @NonNull ImageView rightIconImageView,
      @NonNull TextView subtitleTextView, @NonNull TextView titleTextView,
      @NonNull ImageView trailingImageView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.contentRow = contentRow;
    this.leftIconImageView = leftIconImageView;
    this.rightIconImageView = rightIconImageView;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
    this.trailingImageView = trailingImageView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelectionCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since otherwise addView is called on it.
   * Inflating with a parent but without attaching gives the root the parent's layout parameters
   * without adding it.
   */
  @NonNull
  public static ViewSelectionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_selection_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast runs before the labeled block. A root that is not a MaterialCardView therefore fails
   * with a ClassCastException before any id lookup, even if every child is present.
   */
  @NonNull
  public static ViewSelectionCardBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    MaterialCardView cardView = (MaterialCardView) rootView;
    int id;
    // Six lookups run from contentRow to trailingImageView, and id is overwritten before each. The
    // first absent child is the one reported; for example, if the first three are found but
    // subtitleTextView is not, subtitleTextView is named.
    missingId: {
      id = R.id.contentRow;
      LinearLayout contentRow = ViewBindings.findChildViewById(rootView, id);
      if (contentRow == null) {
        break missingId;
      }

      id = R.id.leftIconImageView;
      ImageView leftIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (leftIconImageView == null) {
        break missingId;
      }

      id = R.id.rightIconImageView;
      ImageView rightIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (rightIconImageView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.trailingImageView;
      ImageView trailingImageView = ViewBindings.findChildViewById(rootView, id);
      if (trailingImageView == null) {
        break missingId;
      }

      // The root is cast again here although cardView already holds it, so both constructor
      // arguments refer to the one card.
      return new ViewSelectionCardBinding((MaterialCardView) rootView, cardView, contentRow,
          leftIconImageView, rightIconImageView, subtitleTextView, titleTextView, trailingImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
