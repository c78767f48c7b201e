/*
 * Binds the item_add_type_selection layout, a FrameLayout root holding one ExpandableCardView.
 * inflate builds the tree and passes its root to bind, which finds the card by id. bind returns a
 * holder only if the card is present and throws otherwise.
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
import io.brivenia.bondapp.shared.views.expandablecardview.ExpandableCardView;

/**
 * Typed handles to the views of R.layout.item_add_type_selection.
 */
public final class ItemAddTypeSelectionBinding implements ViewBinding {
  /**
   * Declared as FrameLayout, so getRoot returns that type and bind requires the root to be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExpandableCardView cardView;

  private ItemAddTypeSelectionBinding(@NonNull FrameLayout rootView,
      @NonNull ExpandableCardView cardView) {
    this.rootView = rootView;
    this.cardView = cardView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAddTypeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAddTypeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is this layout's root. Attaching happens only for
    // attachToParent true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_add_type_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAddTypeSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cardView;
      ExpandableCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a FrameLayout.
      return new ItemAddTypeSelectionBinding((FrameLayout) rootView, cardView);
    }
    // Turns the absent id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
