/*
 * Gives typed references to the views of the activity_pbb_setup_start layout, including its cancel
 * and next buttons, title, body text and image. inflate creates the view tree and hands the root
 * to bind, which resolves each required child and builds the instance; every field is final. The
 * root LinearLayout is both getRoot's result and the public rootView field.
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityPbbSetupStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final ImageView manufacturerImageView;

  @NonNull
  public final AppCompatButton nextButton;

  /**
   * Set by casting the root rather than by id lookup, so it equals getRoot().
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private ActivityPbbSetupStartBinding(@NonNull LinearLayout rootView_,
      @NonNull TextView bodyTextView, @NonNull AppCompatButton cancelButton,
      @NonNull ImageView manufacturerImageView, @NonNull AppCompatButton nextButton,
      @NonNull LinearLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull TextView titleTextView, @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.bodyTextView = bodyTextView;
    this.cancelButton = cancelButton;
    this.manufacturerImageView = manufacturerImageView;
    this.nextButton = nextButton;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityPbbSetupStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPbbSetupStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching and makes it return the layout root; a supplied
    // parent only provides layout params.
    View root = inflater.inflate(R.layout.activity_pbb_setup_start, parent, false);
    // Requires a non-null parent when true, as addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPbbSetupStartBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks out with id left on that view's resource, reaching the throw after
    // the block; only a complete pass returns.
    missingId: {
      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      // The generic lookup is typed by this variable, so a view with this id that is not an
      // AppCompatButton throws ClassCastException instead of the missing-view error.
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.manufacturerImageView;
      ImageView manufacturerImageView = ViewBindings.findChildViewById(rootView, id);
      if (manufacturerImageView == null) {
        break missingId;
      }

      id = R.id.nextButton;
      AppCompatButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // Cast instead of looked up, since the root is the view being searched; a non-LinearLayout
      // root throws ClassCastException, after the four lookups above succeed.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Order follows the field names alphabetically: with titleTextView and toolbar both missing,
      // titleTextView is reported.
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

      return new ActivityPbbSetupStartBinding((LinearLayout) rootView, bodyTextView, cancelButton,
          manufacturerImageView, nextButton, rootView_, scrollView, titleTextView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
