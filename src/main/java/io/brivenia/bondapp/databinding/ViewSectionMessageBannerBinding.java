/*
 * Binds a message banner under a FrameLayout root: a card, an icon, title and description texts,
 * action and dismiss buttons, and an inner layout. Inflation goes through bind, which looks up
 * seven children in a fixed order and builds the binding only when all are present, so each public
 * field is non-null for the object's lifetime. The root must be a FrameLayout, and that cast
 * happens only after every lookup succeeds.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewSectionMessageBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton actionButton;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final AppCompatTextView descriptionTextView;

  @NonNull
  public final AppCompatButton dismissButton;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final AppCompatTextView titleTextView;

  /**
   * Found by id beneath the root; getRoot returns the FrameLayout instead, so this field and the
   * root are not interchangeable.
   */
  @NonNull
  public final ConstraintLayout warningBannerLayout;

  private ViewSectionMessageBannerBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton actionButton, @NonNull CardView cardView,
      @NonNull AppCompatTextView descriptionTextView, @NonNull AppCompatButton dismissButton,
      @NonNull ImageView iconImageView, @NonNull AppCompatTextView titleTextView,
      @NonNull ConstraintLayout warningBannerLayout) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.cardView = cardView;
    this.descriptionTextView = descriptionTextView;
    this.dismissButton = dismissButton;
    this.iconImageView = iconImageView;
    this.titleTextView = titleTextView;
    this.warningBannerLayout = warningBannerLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSectionMessageBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is null, the inflated root gets no layout parameters from a parent. attachToParent
   * must then be false, because addView would be called on null.
   */
  @NonNull
  public static ViewSectionMessageBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_section_message_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSectionMessageBannerBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    // The seven lookups run in the order the fields are declared, and the first null stops the
    // search. With both the icon and the title absent, id holds the icon's id, and only the icon
    // is named in the exception.
    missingId: {
      id = R.id.actionButton;
      AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      AppCompatTextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.dismissButton;
      AppCompatButton dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      AppCompatTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // This is the last lookup; reaching the constructor call below means all seven views were
      // found.
      id = R.id.warningBannerLayout;
      ConstraintLayout warningBannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningBannerLayout == null) {
        break missingId;
      }

      return new ViewSectionMessageBannerBinding((FrameLayout) rootView, actionButton, cardView,
          descriptionTextView, dismissButton, iconImageView, titleTextView, warningBannerLayout);
    }
    // getResourceName turns the integer id into its resource name, so the message reads as a name
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
