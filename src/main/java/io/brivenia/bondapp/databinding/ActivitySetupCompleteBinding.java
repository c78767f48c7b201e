/*
 * Holds typed references to the four views of the activity_setup_complete layout, whose root is a
 * LinearLayout. inflate produces the root and always finishes in bind, which checks each id in
 * turn and builds the object only when all four exist. The first missing id stops the binding with
 * a NullPointerException that carries its resource name.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_setup_complete.
 */
public final class ActivitySetupCompleteBinding implements ViewBinding {
  /**
   * The same view that bind received; getRoot returns it without another lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton addAnotherButton;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton doneButton;

  private ActivitySetupCompleteBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton addAnotherButton, @NonNull ImageView bannerImageView,
      @NonNull TextView bodyTextView, @NonNull AppCompatButton doneButton) {
    this.rootView = rootView;
    this.addAnotherButton = addAnotherButton;
    this.bannerImageView = bannerImageView;
    this.bodyTextView = bodyTextView;
    this.doneButton = doneButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container until the caller adds
    // it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root itself. It
    // is added to parent below only when asked.
    View root = inflater.inflate(R.layout.activity_setup_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupCompleteBinding bind(@NonNull View rootView) {
    int id;
    // addAnotherButton and doneButton are found through different ids, so they are two distinct
    // views. The labelled block exits on the first null, with id still set to the lookup that
    // failed.
    missingId: {
      id = R.id.addAnotherButton;
      AppCompatButton addAnotherButton = ViewBindings.findChildViewById(rootView, id);
      if (addAnotherButton == null) {
        break missingId;
      }

      id = R.id.bannerImageView;
      ImageView bannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.doneButton;
      AppCompatButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      return new ActivitySetupCompleteBinding((LinearLayout) rootView, addAnotherButton,
          bannerImageView, bodyTextView, doneButton);
    }
    // getResourceName maps the failing numeric id to a package:id/entry name. For example, if only
    // the last lookup fails, the name ends in id/doneButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
