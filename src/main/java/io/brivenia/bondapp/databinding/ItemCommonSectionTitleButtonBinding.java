/*
 * Wraps the item_common_section_title_button layout, a ConstraintLayout root with a required
 * AppCompatButton and a title TextView. Callers inflate or bind, then reach the two views through
 * the public button and titleTextView fields. bind checks the button before the title, so when
 * both are absent the exception names the button's id.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemCommonSectionTitleButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton button;

  @NonNull
  public final TextView titleTextView;

  private ItemCommonSectionTitleButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton button, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.button = button;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommonSectionTitleButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommonSectionTitleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent passed here shapes the root's layout params, even though attaching happens only
    // in the next step.
    View root = inflater.inflate(R.layout.item_common_section_title_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommonSectionTitleButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup returns null when no descendant has the id, and a null sends control to the
      // throw below.
      id = R.id.button;
      AppCompatButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      return new ItemCommonSectionTitleButtonBinding((ConstraintLayout) rootView, button,
          titleTextView);
    }
    // Reached only by a break, when id holds the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
