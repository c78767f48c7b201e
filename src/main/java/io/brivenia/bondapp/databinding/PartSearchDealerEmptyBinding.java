/*
 * Binds the dealer-search empty layout, which holds an image, a title text and a message text.
 * Both inflate overloads end in bind, which finds the three children in a fixed order and fails on
 * the first one absent; an instance is built around the root only when all three exist.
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

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.part_search_dealer_empty.
 */
public final class PartSearchDealerEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView noResultsImageView;

  @NonNull
  public final TextView noResultsTextView;

  @NonNull
  public final TextView noResultsMessageTextView;

  private PartSearchDealerEmptyBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView noResultsImageView, @NonNull TextView noResultsTextView,
      @NonNull TextView noResultsMessageTextView) {
    this.rootView = rootView;
    this.noResultsImageView = noResultsImageView;
    this.noResultsTextView = noResultsTextView;
    this.noResultsMessageTextView = noResultsMessageTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartSearchDealerEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartSearchDealerEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, though parent still supplies layout params
    // for the root; with attachToParent true, the addView that follows attaches it exactly once.
    View root = inflater.inflate(R.layout.part_search_dealer_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartSearchDealerEmptyBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run image, title, message; if title and message are both missing, the error names
    // the title's ID because the search stops there.
    missingId: {
      id = R.id.noResultsImageView;
      ImageView noResultsImageView = ViewBindings.findChildViewById(rootView, id);
      if (noResultsImageView == null) {
        break missingId;
      }

      id = R.id.noResultsTextView;
      TextView noResultsTextView = ViewBindings.findChildViewById(rootView, id);
      if (noResultsTextView == null) {
        break missingId;
      }

      id = R.id.noResultsMessageTextView;
      TextView noResultsMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (noResultsMessageTextView == null) {
        break missingId;
      }

      return new PartSearchDealerEmptyBinding((LinearLayout) rootView, noResultsImageView,
          noResultsTextView, noResultsMessageTextView);
    }
    // getResourceName turns the ID of the failed lookup into its full resource name, so the
    // message tells which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
