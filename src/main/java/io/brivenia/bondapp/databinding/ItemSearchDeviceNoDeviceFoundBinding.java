/*
 * Binds the item_search_device_no_device_found layout, a LinearLayout with a message text and a
 * retry button. inflate leads into bind, which requires both children. If either is missing, bind
 * throws a NullPointerException carrying the resource name of the first absent view. Click
 * handling for the button is not set up here.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ItemSearchDeviceNoDeviceFoundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView noDeviceFoundTextView;

  @NonNull
  public final AppCompatButton retryButton;

  private ItemSearchDeviceNoDeviceFoundBinding(@NonNull LinearLayout rootView,
      @NonNull TextView noDeviceFoundTextView, @NonNull AppCompatButton retryButton) {
    this.rootView = rootView;
    this.noDeviceFoundTextView = noDeviceFoundTextView;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchDeviceNoDeviceFoundBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchDeviceNoDeviceFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets bind receive the layout root rather than the parent. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_search_device_no_device_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchDeviceNoDeviceFoundBinding bind(@NonNull View rootView) {
    // Reports the id of the first required view that is missing.
    int id;
    // The text is checked before the button, so if both are absent the reported id is
    // no_device_found_text_view.
    missingId: {
      id = R.id.no_device_found_text_view;
      TextView noDeviceFoundTextView = ViewBindings.findChildViewById(rootView, id);
      if (noDeviceFoundTextView == null) {
        break missingId;
      }

      id = R.id.retry_button;
      AppCompatButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise.
      return new ItemSearchDeviceNoDeviceFoundBinding((LinearLayout) rootView, noDeviceFoundTextView,
          retryButton);
    }
    // id holds whichever lookup failed; getResourceName gives its full name, such as one ending in
    // id/retry_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
