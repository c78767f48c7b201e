/*
 * Binds the item_selectable layout, a FrameLayout root that wraps an inner ConstraintLayout. The
 * inner layout holds a check mark, an image, a title and a subtitle. inflate leads into bind,
 * which looks up five required children by id in a fixed order and throws, naming the first one it
 * cannot find. The FrameLayout is kept privately as root, while the inner ConstraintLayout is
 * exposed publicly as rootView.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemSelectableBinding implements ViewBinding {
  /**
   * The FrameLayout at the top of the layout, returned by getRoot. It is a different view from the
   * public rootView field.
   */
  @NonNull
  private final FrameLayout root;

  @NonNull
  public final ImageView checkMark;

  @NonNull
  public final ImageView imageView;

  /**
   * An inner ConstraintLayout whose id is rootView. It is a child of getRoot(), not the same view.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  private ItemSelectableBinding(@NonNull FrameLayout root, @NonNull ImageView checkMark,
      @NonNull ImageView imageView, @NonNull ConstraintLayout rootView,
      @NonNull TextView subtitleTextView, @NonNull TextView titleTextView) {
    this.root = root;
    this.checkMark = checkMark;
    this.imageView = imageView;
    this.rootView = rootView;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemSelectableBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False returns the FrameLayout root itself; attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.item_selectable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectableBinding bind(@NonNull View rootView) {
    // Reports the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.checkMark;
      ImageView checkMark = ViewBindings.findChildViewById(rootView, id);
      if (checkMark == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Looked up like any other child, so it must be a descendant of the passed view with this
      // id.
      id = R.id.rootView;
      // The trailing underscore keeps this local apart from the method parameter rootView, which
      // is still needed for the cast and for the later lookups.
      ConstraintLayout rootView_ = ViewBindings.findChildViewById(rootView, id);
      if (rootView_ == null) {
        break missingId;
      }

      id = R.id.subtitle_text_view;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The parameter, cast to FrameLayout, becomes getRoot(), while the inner layout found by id
      // becomes the rootView field. A root of another type throws ClassCastException.
      return new ItemSelectableBinding((FrameLayout) rootView, checkMark, imageView, rootView_,
          subtitleTextView, titleTextView);
    }
    // Reports the first of checkMark, imageView, rootView, subtitle_text_view and title_text_view,
    // in that order, that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
