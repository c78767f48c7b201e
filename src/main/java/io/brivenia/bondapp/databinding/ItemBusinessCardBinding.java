/*
 * Wraps the item_business_card layout so callers reach its single BusinessCardView through a typed
 * field instead of repeated id lookups. Callers either inflate the layout, which then binds the
 * new tree, or call bind on a tree inflated elsewhere. Both paths end in bind, which checks that
 * the child exists and fails with a named error if it does not.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.BusinessCardView;

/**
 * Typed handles to the views of R.layout.item_business_card.
 */
public final class ItemBusinessCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BusinessCardView businessCardView;

  private ItemBusinessCardBinding(@NonNull FrameLayout rootView,
      @NonNull BusinessCardView businessCardView) {
    this.rootView = rootView;
    this.businessCardView = businessCardView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBusinessCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBusinessCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets the parent supply layout params, while
    // attaching is done by hand on the next lines. Passing true here would make inflate return the
    // parent instead of the row root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.item_business_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBusinessCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.businessCardView;
      BusinessCardView businessCardView = ViewBindings.findChildViewById(rootView, id);
      if (businessCardView == null) {
        break missingId;
      }

      return new ItemBusinessCardBinding((FrameLayout) rootView, businessCardView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
