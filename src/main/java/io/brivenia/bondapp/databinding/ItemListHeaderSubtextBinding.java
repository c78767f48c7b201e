/*
 * Inflates or wraps the item_list_header_subtext layout, a ConstraintLayout root holding one
 * subtitle text view, and exposes that view as a typed field. Either inflate overload leads to
 * bind. bind requires the subtitle and throws NullPointerException naming its ID when the subtitle
 * is absent.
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

import io.brivenia.bondapp.R;

public final class ItemListHeaderSubtextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView subtitleTextView;

  private ItemListHeaderSubtextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView subtitleTextView) {
    this.rootView = rootView;
    this.subtitleTextView = subtitleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListHeaderSubtextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListHeaderSubtextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent without attaching resolves layout params for that parent's type; the view
    // joins the parent only through the explicit addView, which fails on a null parent.
    View root = inflater.inflate(R.layout.item_list_header_subtext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListHeaderSubtextBinding bind(@NonNull View rootView) {
    // A single required child, so the check is direct; the error message carries the full resource
    // name of R.id.subtitleTextView.
    TextView subtitleTextView = ViewBindings.findChildViewById(rootView, R.id.subtitleTextView);
    if (subtitleTextView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.subtitleTextView);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is cast only after the subtitle is found, so a wrong root type is reported as
    // ClassCastException rather than a missing ID.
    return new ItemListHeaderSubtextBinding((ConstraintLayout) rootView, subtitleTextView);
  }
}
