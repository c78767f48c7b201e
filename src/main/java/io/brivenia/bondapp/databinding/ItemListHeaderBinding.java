/*
 * Inflates or wraps the item_list_header layout, a FrameLayout root with one title text view, and
 * exposes that view through a typed field. Both inflate overloads hand the new view to bind, which
 * finds the title and throws if it is missing.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemListHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView titleTextView;

  private ItemListHeaderBinding(@NonNull FrameLayout rootView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed without attaching so layout params fit it; attachToParent true requires
    // a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.item_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListHeaderBinding bind(@NonNull View rootView) {
    // With only one child there is no labeled block: the ID constant is used directly, and a
    // missing title throws NullPointerException with the resource name of R.id.titleTextView.
    TextView titleTextView = ViewBindings.findChildViewById(rootView, R.id.titleTextView);
    if (titleTextView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.titleTextView);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast runs after the lookup, so a root that has the title but is not a FrameLayout fails
    // with ClassCastException.
    return new ItemListHeaderBinding((FrameLayout) rootView, titleTextView);
  }
}
