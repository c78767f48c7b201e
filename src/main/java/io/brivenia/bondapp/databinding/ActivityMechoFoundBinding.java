/*
 * Holds typed references to the title, toolbar and the continue and try-again buttons of the
 * mecho-found layout. Inflating passes the new root to bind. bind checks the four IDs in order and
 * throws at the first one it cannot find, or returns an instance whose fields are fixed from then
 * on.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_mecho_found.
 */
public final class ActivityMechoFoundBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that class; any other root class throws a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatButton tryAgainButton;

  /**
   * Private, so every instance is built by bind from views already checked to be non-null.
   */
  private ActivityMechoFoundBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton continueButton, @NonNull TextView titleTextView,
      @NonNull Toolbar toolbar, @NonNull AppCompatButton tryAgainButton) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
    this.tryAgainButton = tryAgainButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMechoFoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMechoFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; it is done below only when attachToParent is true,
    // and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_mecho_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMechoFoundBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order continueButton, titleTextView, toolbar, tryAgainButton, with id
    // updated first each time; if the title is missing, continueButton is found and the exception
    // names titleTextView.
    missingId: {
      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tryAgainButton;
      AppCompatButton tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      return new ActivityMechoFoundBinding((LinearLayout) rootView, continueButton, titleTextView,
          toolbar, tryAgainButton);
    }
    // Converts the integer ID of the missing view to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
