/*
 * Holds typed references to the five views of the dialog_custom_wifi layout: three
 * TextInputEditText fields and two TextInputLayout fields under a LinearLayout root. inflate
 * inflates the layout and finishes in bind, which checks each id in field order and builds the
 * object only when all five exist. No text is read or checked here; values stay in the views until
 * a caller reads them. A missing id stops binding with a NullPointerException that names it.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.dialog_custom_wifi.
 */
public final class DialogCustomWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the bssid and password inputs have a TextInputLayout field; ssidEditText is bound on its
   * own.
   */
  @NonNull
  public final TextInputEditText bssidEditText;

  @NonNull
  public final TextInputLayout bssidTextInputLayout;

  @NonNull
  public final TextInputEditText passwordEditText;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  @NonNull
  public final TextInputEditText ssidEditText;

  /**
   * Private; bind calls it only after all five lookups return non-null.
   */
  private DialogCustomWifiBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText bssidEditText, @NonNull TextInputLayout bssidTextInputLayout,
      @NonNull TextInputEditText passwordEditText, @NonNull TextInputLayout passwordInputLayout,
      @NonNull TextInputEditText ssidEditText) {
    this.rootView = rootView;
    this.bssidEditText = bssidEditText;
    this.bssidTextInputLayout = bssidTextInputLayout;
    this.passwordEditText = passwordEditText;
    this.passwordInputLayout = passwordInputLayout;
    this.ssidEditText = ssidEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomWifiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind receives the layout root rather than parent.
    View root = inflater.inflate(R.layout.dialog_custom_wifi, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomWifiBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so when control breaks out the id left behind is the
    // missing one. If only ssidEditText is absent, the four earlier lookups pass and ssidEditText
    // is the one reported.
    missingId: {
      id = R.id.bssidEditText;
      TextInputEditText bssidEditText = ViewBindings.findChildViewById(rootView, id);
      if (bssidEditText == null) {
        break missingId;
      }

      id = R.id.bssidTextInputLayout;
      TextInputLayout bssidTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (bssidTextInputLayout == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      TextInputEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.passwordInputLayout;
      TextInputLayout passwordInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordInputLayout == null) {
        break missingId;
      }

      id = R.id.ssidEditText;
      TextInputEditText ssidEditText = ViewBindings.findChildViewById(rootView, id);
      if (ssidEditText == null) {
        break missingId;
      }

      return new DialogCustomWifiBinding((LinearLayout) rootView, bssidEditText,
          bssidTextInputLayout, passwordEditText, passwordInputLayout, ssidEditText);
    }
    // getResourceName returns the package:id/entry form of that id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
