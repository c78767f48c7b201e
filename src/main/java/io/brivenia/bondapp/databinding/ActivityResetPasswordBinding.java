/*
 * Holds typed references to the views of the reset-password layout, so callers read fields instead
 * of searching by ID. Both inflate overloads build the tree from R.layout.activity_reset_password
 * and pass it to bind. bind can also be called on a tree inflated elsewhere. bind finds each
 * required descendant and hands them, with the root, to the private constructor. Every reference
 * is final and fixed at construction, and getRoot returns the LinearLayout at the top of the tree.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.brivenia.bondapp.R;

public final class ActivityResetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextInputEditText passwordEditText;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  @NonNull
  public final AppCompatButton resetPassword;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextInputEditText verificationCodeEditText;

  @NonNull
  public final TextInputLayout verificationCodeInputLayout;

  /**
   * Private, so instances come only from bind, which reaches this call only after every lookup
   * returned a non-null view.
   */
  private ActivityResetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextInputEditText passwordEditText,
      @NonNull TextInputLayout passwordInputLayout, @NonNull AppCompatButton resetPassword,
      @NonNull ScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull TextInputEditText verificationCodeEditText,
      @NonNull TextInputLayout verificationCodeInputLayout) {
    this.rootView = rootView;
    this.container = container;
    this.passwordEditText = passwordEditText;
    this.passwordInputLayout = passwordInputLayout;
    this.resetPassword = resetPassword;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.verificationCodeEditText = verificationCodeEditText;
    this.verificationCodeInputLayout = verificationCodeInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's own layout attributes are not resolved against any
    // container and the tree stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so inflate returns the layout root rather than
    // the parent; a non-null parent still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_reset_password, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // All lookups happen in bind, so a layout lacking any required ID makes inflate throw.
    return bind(root);
  }

  @NonNull
  public static ActivityResetPasswordBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after an early break it holds the ID that failed.
      // When several views are missing, the order of these lookups decides which ID is reported.
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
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

      id = R.id.resetPassword;
      AppCompatButton resetPassword = ViewBindings.findChildViewById(rootView, id);
      if (resetPassword == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.verificationCodeEditText;
      TextInputEditText verificationCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeEditText == null) {
        break missingId;
      }

      id = R.id.verificationCodeInputLayout;
      TextInputLayout verificationCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeInputLayout == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all eight lookups have succeeded.
      return new ActivityResetPasswordBinding((LinearLayout) rootView, container, passwordEditText,
          passwordInputLayout, resetPassword, scrollView, toolbar, verificationCodeEditText,
          verificationCodeInputLayout);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message names the
    // view instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, since a complete set of views returns inside the block.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
