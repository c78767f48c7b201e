/*
 * Inflates or wraps the item_list_sub_header layout, a FrameLayout root with one title text view,
 * and exposes that view through a typed field. It has the same shape as ItemListHeaderBinding but
 * inflates a different layout. Each inflate overload ends in bind, which requires the title.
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

public final class ItemListSubHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView titleTextView;

  private ItemListSubHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListSubHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListSubHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but is not attached here; attachToParent true adds the
    // view by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_list_sub_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListSubHeaderBinding bind(@NonNull View rootView) {
    // The lookup uses R.id.titleTextView directly; when no such child exists, NullPointerException
    // reports that ID's resource name.
    TextView titleTextView = ViewBindings.findChildViewById(rootView, R.id.titleTextView);
    if (titleTextView == null) {
      String missingId = rootView.getResources().getResourceName(R.id.titleTextView);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The FrameLayout cast comes after the lookup, so a root of another type that still has the
    // title throws ClassCastException here.
    return new ItemListSubHeaderBinding((FrameLayout) rootView, titleTextView);
  }
}
