/*
 * Binds the views of a small layout, rooted at a LinearLayout, to final fields: a button, a text
 * input with its layout, and a toolbar. Both inflate overloads end in bind, which looks up four
 * descendants in a fixed order and throws at the first absent one, so every field of a returned
 * binding is set.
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
import com.google.android.material.textfield.TextInputLayout;

import io.brivenia.bondapp.R;

public final class ActivityInviteIdentifyBinding implements ViewBinding {
  /**
   * The only reference to the root; unlike the three larger bindings, no public field exposes it,
   * so callers reach it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextInputEditText labelEditText;

  @NonNull
  public final TextInputLayout labelInputLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after all four lookups have been checked for null.
   */
  private ActivityInviteIdentifyBinding(@NonNull LinearLayout rootView,
      @NonNull Button continueButton, @NonNull TextInputEditText labelEditText,
      @NonNull TextInputLayout labelInputLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.labelEditText = labelEditText;
    this.labelInputLayout = labelInputLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteIdentifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteIdentifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies the root's layout parameters; attaching happens separately below,
    // so that the value returned here is the layout's own top view.
    View root = inflater.inflate(R.layout.activity_invite_identify, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteIdentifyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id holds the most recent lookup, so if labelEditText is absent the break leaves id equal to
    // its id and the message names it.
    missingId: {
      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.labelEditText;
      TextInputEditText labelEditText = ViewBindings.findChildViewById(rootView, id);
      if (labelEditText == null) {
        break missingId;
      }

      id = R.id.labelInputLayout;
      TextInputLayout labelInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (labelInputLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup, so a root that is not a LinearLayout
      // throws ClassCastException at this point.
      return new ActivityInviteIdentifyBinding((LinearLayout) rootView, continueButton,
          labelEditText, labelInputLayout, toolbar);
    }
    // getResourceName gives the id's full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
