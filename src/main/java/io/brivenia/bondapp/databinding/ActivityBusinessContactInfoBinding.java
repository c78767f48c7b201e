/*
 * Inflates or adopts the view tree of R.layout.activity_business_contact_info and keeps typed
 * references to its LinearLayout root, five TextInputEditText fields, a plain Button and a
 * Toolbar. Both inflate overloads end in bind, which is the only caller of the private
 * constructor, so an instance exists only when all seven views are present. Callers read and write
 * the form fields through these references after a single inflate or bind.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of activity_business_contact_info.
 */
public final class ActivityBusinessContactInfoBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that class, so a different root class
   * throws ClassCastException in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText companyAddressEditText;

  @NonNull
  public final TextInputEditText companyNameEditText;

  /**
   * Declared as android.widget.Button, so a view of any Button subclass under this id satisfies
   * the typed lookup in bind.
   */
  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextInputEditText phoneEditText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextInputEditText websiteEditText;

  private ActivityBusinessContactInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText companyAddressEditText,
      @NonNull TextInputEditText companyNameEditText,
      @NonNull Button continueButton,
      @NonNull TextInputEditText emailEditText,
      @NonNull TextInputEditText phoneEditText,
      @NonNull Toolbar toolbar,
      @NonNull TextInputEditText websiteEditText) {
    this.rootView = rootView;
    this.companyAddressEditText = companyAddressEditText;
    this.companyNameEditText = companyNameEditText;
    this.continueButton = continueButton;
    this.emailEditText = emailEditText;
    this.phoneEditText = phoneEditText;
    this.toolbar = toolbar;
    this.websiteEditText = websiteEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBusinessContactInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no container layout params and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBusinessContactInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies the root's layout params; the addView below
    // does the attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_business_contact_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBusinessContactInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in alphabetical order of field name. For example, if companyAddressEditText and
    // companyNameEditText are found but continueButton is not, the exit happens with
    // R.id.continueButton, and later views are never checked.
    missingId: {
      id = R.id.companyAddressEditText;
      TextInputEditText companyAddressEditText = ViewBindings.findChildViewById(rootView, id);
      if (companyAddressEditText == null) {
        break missingId;
      }

      id = R.id.companyNameEditText;
      TextInputEditText companyNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (companyNameEditText == null) {
        break missingId;
      }

      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.emailEditText;
      TextInputEditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.phoneEditText;
      TextInputEditText phoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (phoneEditText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.websiteEditText;
      TextInputEditText websiteEditText = ViewBindings.findChildViewById(rootView, id);
      if (websiteEditText == null) {
        break missingId;
      }

      // Only reached when all seven lookups returned non-null views, so every constructor argument
      // satisfies its @NonNull annotation.
      return new ActivityBusinessContactInfoBinding((LinearLayout) rootView, companyAddressEditText, companyNameEditText, continueButton, emailEditText, phoneEditText, toolbar, websiteEditText);
    }
    // getResourceName gives the package:type/name string of the first missing id. It is thrown as
    // an unchecked NullPointerException, so callers need no throws clause.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
