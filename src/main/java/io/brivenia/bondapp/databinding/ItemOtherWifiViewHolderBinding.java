/*
 * Binds a layout whose root is itself the item's TextView, so no child lookup is needed and both
 * fields refer to the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

public final class ItemOtherWifiViewHolderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView itemTextView;

  private ItemOtherWifiViewHolderBinding(@NonNull TextView rootView,
      @NonNull TextView itemTextView) {
    this.rootView = rootView;
    this.itemTextView = itemTextView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOtherWifiViewHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOtherWifiViewHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_other_wifi_view_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOtherWifiViewHolderBinding bind(@NonNull View rootView) {
    // Without this check a null root would cast without error and produce a binding of nulls;
    // instead it throws NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout's root is not a TextView; after this, rootView and
    // itemTextView are the same object.
    TextView itemTextView = (TextView) rootView;

    return new ItemOtherWifiViewHolderBinding((TextView) rootView, itemTextView);
  }
}
