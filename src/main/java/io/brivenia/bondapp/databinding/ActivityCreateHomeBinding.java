/*
 * Binds the activity_create_home layout to an object that exposes its address text, create button,
 * name input and toolbar under a LinearLayout root. inflate builds the tree and passes it to bind,
 * which can also be used on its own. bind resolves the five children once, and the resulting
 * fields are final.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of activity_create_home.
 */
public final class ActivityCreateHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addressTextView;

  @NonNull
  public final Button createButton;

  @NonNull
  public final TextInputEditText nameEditText;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Called only from bind after every lookup has succeeded, so each field is guaranteed non-null.
   */
  private ActivityCreateHomeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addressTextView,
      @NonNull Button createButton,
      @NonNull TextInputEditText nameEditText,
      @NonNull TextInputLayout nameInputLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.addressTextView = addressTextView;
    this.createButton = createButton;
    this.nameEditText = nameEditText;
    this.nameInputLayout = nameInputLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, leaving the caller to add the returned root to a
    // view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. A non-null parent is used only to compute layout parameters,
    // and attachment happens below through addView.
    View root = inflater.inflate(R.layout.activity_create_home, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Because id is reassigned before each lookup, the error after the block always reports the
    // view that failed first in this sequence. For example, it names createButton when both it and
    // toolbar are absent.
    missingId: {
      id = R.id.addressTextView;
      TextView addressTextView = ViewBindings.findChildViewById(rootView, id);
      if (addressTextView == null) {
        break missingId;
      }

      id = R.id.createButton;
      Button createButton = ViewBindings.findChildViewById(rootView, id);
      if (createButton == null) {
        break missingId;
      }

      id = R.id.nameEditText;
      TextInputEditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.nameInputLayout;
      TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameInputLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout's outermost element is a LinearLayout.
      return new ActivityCreateHomeBinding((LinearLayout) rootView, addressTextView, createButton, nameEditText, nameInputLayout, toolbar);
    }
    // Converts the numeric id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
