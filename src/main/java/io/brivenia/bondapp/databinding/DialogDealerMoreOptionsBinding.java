/*
 * Wraps an inflated dialog_dealer_more_options layout so callers reach its views through fields
 * instead of repeated lookups. inflate builds the view tree from the layout resource and passes
 * its root to bind. bind finds four required children by id: the delete, QR-code and share buttons
 * and the name text. It packs them with the root into an immutable holder. bind throws as soon as
 * one child is absent, so a holder exists only when every field is set.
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

/**
 * Typed handles to the views of R.layout.dialog_dealer_more_options.
 */
public final class DialogDealerMoreOptionsBinding implements ViewBinding {
  /**
   * The root given to bind, returned by getRoot so a caller can attach or display the whole tree.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton deleteButton;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final AppCompatButton seeQrCodeButton;

  @NonNull
  public final AppCompatButton shareContactButton;

  private DialogDealerMoreOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton deleteButton, @NonNull TextView nameTextView,
      @NonNull AppCompatButton seeQrCodeButton, @NonNull AppCompatButton shareContactButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.nameTextView = nameTextView;
    this.seeQrCodeButton = seeQrCodeButton;
    this.shareContactButton = shareContactButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDealerMoreOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDealerMoreOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns this layout's own root rather than
    // parent. A non-null parent still supplies layout params, and any attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.dialog_dealer_more_options, parent, false);
    // attachToParent true needs a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDealerMoreOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so breaking out leaves id naming the first absent
    // view. For example, if nameTextView is missing, the QR-code and share buttons are never
    // looked up and the exception names nameTextView.
    missingId: {
      id = R.id.deleteButton;
      AppCompatButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.seeQrCodeButton;
      AppCompatButton seeQrCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (seeQrCodeButton == null) {
        break missingId;
      }

      id = R.id.shareContactButton;
      AppCompatButton shareContactButton = ViewBindings.findChildViewById(rootView, id);
      if (shareContactButton == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeds, and it throws ClassCastException if
      // rootView is not a LinearLayout.
      return new DialogDealerMoreOptionsBinding((LinearLayout) rootView, deleteButton, nameTextView,
          seeQrCodeButton, shareContactButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. Only
    // the first missing view is ever reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
