/*
 * Binds the activity_error_recording layout to an object with typed fields for its title and
 * description text, error image, tips RecyclerView, toolbar and three buttons under a LinearLayout
 * root. The inflate methods create the tree and pass it to bind, and bind may also be called on an
 * existing tree. bind resolves all eight children once, and the object then simply holds those
 * references.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_error_recording.
 */
public final class ActivityErrorRecordingBinding implements ViewBinding {
  /**
   * Outermost view of the layout, exposed through getRoot; the other fields are all its
   * descendants.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatButton contactSupportButton;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final ImageView errorImage;

  @NonNull
  public final RecyclerView tipsRecyclerView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatButton tryAgainButton;

  /**
   * Only bind calls this, after all eight lookups have returned views, so each field is non-null
   * for the object's lifetime.
   */
  private ActivityErrorRecordingBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancelButton, @NonNull AppCompatButton contactSupportButton,
      @NonNull TextView descriptionTextView, @NonNull ImageView errorImage,
      @NonNull RecyclerView tipsRecyclerView, @NonNull TextView titleTextView,
      @NonNull Toolbar toolbar, @NonNull AppCompatButton tryAgainButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.contactSupportButton = contactSupportButton;
    this.descriptionTextView = descriptionTextView;
    this.errorImage = errorImage;
    this.tipsRecyclerView = tipsRecyclerView;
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
  public static ActivityErrorRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument inflate with a null parent and no attachment; the root is
    // returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityErrorRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; the parent, if present, only provides
    // layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_error_recording, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so that case needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityErrorRecordingBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and the first null one breaks out with id holding its id. So
    // with both errorImage and tryAgainButton absent, the exception names errorImage.
    missingId: {
      id = R.id.cancelButton;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.contactSupportButton;
      AppCompatButton contactSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportButton == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.errorImage;
      ImageView errorImage = ViewBindings.findChildViewById(rootView, id);
      if (errorImage == null) {
        break missingId;
      }

      id = R.id.tipsRecyclerView;
      RecyclerView tipsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tipsRecyclerView == null) {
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

      // Reached only on full success; the cast requires the root element to be a LinearLayout.
      return new ActivityErrorRecordingBinding((LinearLayout) rootView, cancelButton,
          contactSupportButton, descriptionTextView, errorImage, tipsRecyclerView, titleTextView,
          toolbar, tryAgainButton);
    }
    // Resolves the id to its resource name so the exception message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
