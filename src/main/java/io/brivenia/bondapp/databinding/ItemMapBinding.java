/*
 * Inflates or wraps the item_map layout and keeps typed references to a hint panel with its text,
 * an image view and a MapView, all under a ConstraintLayout root. Both inflate overloads end in
 * bind. bind looks up the four children in order, hint layout, hint text, image, map, and throws
 * NullPointerException naming the first missing ID.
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

import com.google.android.gms.maps.MapView;

import io.brivenia.bondapp.R;

public final class ItemMapBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout hintLayout;

  @NonNull
  public final TextView hintTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final MapView mapView;

  private ItemMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout hintLayout, @NonNull TextView hintTextView,
      @NonNull ImageView imageView, @NonNull MapView mapView) {
    this.rootView = rootView;
    this.hintLayout = hintLayout;
    this.hintTextView = hintTextView;
    this.imageView = imageView;
    this.mapView = mapView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given but not attached, so layout params are built for its type; the explicit
    // addView runs only when attachToParent is true and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMapBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, and a null result breaks to the error path with that
    // ID. If the first three are found but the map is missing, the message names R.id.mapView.
    missingId: {
      id = R.id.hintLayout;
      // The hint panel is looked up as a ConstraintLayout distinct from the root; a child with
      // this ID of another class throws ClassCastException instead of reaching the null check.
      ConstraintLayout hintLayout = ViewBindings.findChildViewById(rootView, id);
      if (hintLayout == null) {
        break missingId;
      }

      id = R.id.hintTextView;
      TextView hintTextView = ViewBindings.findChildViewById(rootView, id);
      if (hintTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, so a non-ConstraintLayout root with
      // every child present fails here with ClassCastException.
      return new ItemMapBinding((ConstraintLayout) rootView, hintLayout, hintTextView, imageView,
          mapView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
