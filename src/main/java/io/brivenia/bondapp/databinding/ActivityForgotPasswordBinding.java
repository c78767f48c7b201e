/*
 * Gives typed access to the activity_forgot_password screen: an email text field, the input layout
 * that wraps it, a recover-password button and a toolbar under a LinearLayout root. Both inflate
 * overloads create the view tree and call bind. bind looks up each child by ID and builds a
 * binding only when all four are present. Otherwise it throws with the name of the first missing
 * one.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_forgot_password.
 */
public final class ActivityForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The editable field itself, as opposed to emailInputLayout. bind resolves each by its own ID
   * rather than reaching one through the other.
   */
  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextInputLayout emailInputLayout;

  @NonNull
  public final AppCompatButton recoverPassword;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so a binding exists only after bind has found every view.
   */
  private ActivityForgotPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText emailEditText, @NonNull TextInputLayout emailInputLayout,
      @NonNull AppCompatButton recoverPassword, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.emailEditText = emailEditText;
    this.emailInputLayout = emailInputLayout;
    this.recoverPassword = recoverPassword;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container: no parent layout parameters and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so the root passed to bind is always the inflated layout
    // root. If attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForgotPasswordBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run emailEditText, emailInputLayout, recoverPassword, toolbar, and id records the
    // current one. If the edit text is missing, the block exits at once with id equal to
    // R.id.emailEditText, and the other three are not searched.
    missingId: {
      id = R.id.emailEditText;
      TextInputEditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.emailInputLayout;
      TextInputLayout emailInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailInputLayout == null) {
        break missingId;
      }

      id = R.id.recoverPassword;
      AppCompatButton recoverPassword = ViewBindings.findChildViewById(rootView, id);
      if (recoverPassword == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The cast requires the layout's root to be a
      // LinearLayout.
      return new ActivityForgotPasswordBinding((LinearLayout) rootView, emailEditText,
          emailInputLayout, recoverPassword, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with the resource name resolved from id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
