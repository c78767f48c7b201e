/*
 * Holds typed references to the views of the dialog_dealer_contact layout: three buttons and a
 * name TextView under a LinearLayout root. inflate always hands the inflated root to bind, which
 * looks up each id in field order and builds the object only when all four are found. No click
 * handlers or text are set here. A missing id ends in a NullPointerException that names it.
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
 * Typed handles to the views of R.layout.dialog_dealer_contact.
 */
public final class DialogDealerContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton callButton;

  @NonNull
  public final AppCompatButton emailButton;

  @NonNull
  public final AppCompatButton messageButton;

  @NonNull
  public final TextView nameTextView;

  /**
   * Only bind calls this, so callButton, emailButton, messageButton and nameTextView are always
   * non-null.
   */
  private DialogDealerContactBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton callButton, @NonNull AppCompatButton emailButton,
      @NonNull AppCompatButton messageButton, @NonNull TextView nameTextView) {
    this.rootView = rootView;
    this.callButton = callButton;
    this.emailButton = emailButton;
    this.messageButton = messageButton;
    this.nameTextView = nameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDealerContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDealerContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent, if given, only shapes layout params, and attaching
    // happens below when asked.
    View root = inflater.inflate(R.layout.dialog_dealer_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDealerContactBinding bind(@NonNull View rootView) {
    // Set before each lookup so the exception path knows which id failed.
    int id;
    missingId: {
      id = R.id.callButton;
      AppCompatButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.emailButton;
      AppCompatButton emailButton = ViewBindings.findChildViewById(rootView, id);
      if (emailButton == null) {
        break missingId;
      }

      id = R.id.messageButton;
      AppCompatButton messageButton = ViewBindings.findChildViewById(rootView, id);
      if (messageButton == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when all four ids are
      // present.
      return new DialogDealerContactBinding((LinearLayout) rootView, callButton, emailButton,
          messageButton, nameTextView);
    }
    // Converts that id into its package:id/entry name and appends it to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
