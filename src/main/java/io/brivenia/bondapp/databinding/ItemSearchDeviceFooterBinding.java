/*
 * Binds the item_search_device_footer layout, which exposes only its LinearLayout root and no
 * child views. inflate creates the layout and bind wraps it after a null check, so the sole way
 * bind can fail is a null view or a root of another type.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

public final class ItemSearchDeviceFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemSearchDeviceFooterBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchDeviceFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchDeviceFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False returns the layout root itself; when attachToParent is true the parent must be
    // non-null.
    View root = inflater.inflate(R.layout.item_search_device_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchDeviceFooterBinding bind(@NonNull View rootView) {
    // With no children to look up, this check is what fails fast on a null view, instead of
    // leaving it for the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    return new ItemSearchDeviceFooterBinding((LinearLayout) rootView);
  }
}
