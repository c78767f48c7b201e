/*
 * Binds a request layout under a LinearLayout root: title and description text views, an image, a
 * frame, and primary and secondary buttons. Both inflate overloads end in bind, which finds all
 * six children by id before the object exists, so callers never get a partly filled binding. The
 * root is cast to LinearLayout only once all lookups succeed.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewSystemRequestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final ImageView imageView;

  /**
   * primaryButton and secondaryButton share a type and differ only by id. Swapping their ids in
   * the layout would swap which field each button lands in, with no error raised.
   */
  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final FrameLayout ringLayout;

  @NonNull
  public final AppCompatButton secondaryButton;

  @NonNull
  public final TextView titleTextView;

  private ViewSystemRequestBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull ImageView imageView,
      @NonNull AppCompatButton primaryButton, @NonNull FrameLayout ringLayout,
      @NonNull AppCompatButton secondaryButton, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.imageView = imageView;
    this.primaryButton = primaryButton;
    this.ringLayout = ringLayout;
    this.secondaryButton = secondaryButton;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSystemRequestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches through the inflater. A true attachToParent adds the root to parent
   * afterwards, which needs parent to be non-null.
   */
  @NonNull
  public static ViewSystemRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_system_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSystemRequestBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    // Lookups follow field order. If ringLayout is absent while the three earlier views exist, id
    // holds ringLayout's id, and the secondary button and title are never searched.
    missingId: {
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

      id = R.id.primaryButton;
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.ringLayout;
      FrameLayout ringLayout = ViewBindings.findChildViewById(rootView, id);
      if (ringLayout == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the layout's root is not a LinearLayout, even
      // though every child was found.
      return new ViewSystemRequestBinding((LinearLayout) rootView, descriptionTextView, imageView,
          primaryButton, ringLayout, secondaryButton, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
