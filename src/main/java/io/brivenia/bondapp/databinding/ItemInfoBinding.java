/*
 * Inflates or wraps the item_info layout and keeps typed references to a title with its icon, a
 * value with its icon, and a description. The public rootView field is not a looked-up child: it
 * is the same ConstraintLayout that getRoot returns, held under a second name. bind looks up the
 * five children in order and throws NullPointerException naming the first one that is absent.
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

public final class ItemInfoBinding implements ViewBinding {
  /**
   * Backs getRoot. It holds the same object as the public rootView field; the trailing underscore
   * only keeps the two names apart.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final TextView descriptionTextView;

  /**
   * Set from the view given to bind, so it equals getRoot rather than any view found by ID.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView titleIconImageView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final ImageView valueIconImageView;

  @NonNull
  public final TextView valueTextView;

  private ItemInfoBinding(@NonNull ConstraintLayout rootView_,
      @NonNull TextView descriptionTextView, @NonNull ConstraintLayout rootView,
      @NonNull ImageView titleIconImageView, @NonNull TextView titleTextView,
      @NonNull ImageView valueIconImageView, @NonNull TextView valueTextView) {
    this.rootView_ = rootView_;
    this.descriptionTextView = descriptionTextView;
    this.rootView = rootView;
    this.titleIconImageView = titleIconImageView;
    this.titleTextView = titleTextView;
    this.valueIconImageView = valueIconImageView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ItemInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching, so layout params match that parent; the
    // manual addView needs a non-null parent.
    View root = inflater.inflate(R.layout.item_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The description view is looked up first. If it is missing, the break happens before the
      // cast below, and the error names this ID even when the root has the wrong type.
      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      // The cast sits after the first lookup. A non-ConstraintLayout root that has a description
      // view therefore fails here with ClassCastException, before the other lookups run.
      ConstraintLayout _rootView = (ConstraintLayout) rootView;

      id = R.id.titleIconImageView;
      ImageView titleIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (titleIconImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.valueIconImageView;
      ImageView valueIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (valueIconImageView == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      // The root goes in twice: as the private root behind getRoot and as the public rootView
      // field.
      return new ItemInfoBinding((ConstraintLayout) rootView, descriptionTextView, _rootView,
          titleIconImageView, titleTextView, valueIconImageView, valueTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
