/*
 * Binds the business card layout, whose ConstraintLayout root holds fourteen child views: name,
 * company and contact text, a profile image, a corner image, a rating bar with review count and
 * score, and three buttons. inflate builds the tree from R.layout.view_business_card and passes it
 * to bind. bind resolves every child before building the binding and fails fast when one is
 * missing. Fields are final and public, so callers read the views directly, and the set of views
 * is fixed for the life of the binding.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Each public field points at a view inside rootView, so the fields stay valid only while that
 * tree is the one on screen.
 */
public final class ViewBusinessCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addressTextView;

  @NonNull
  public final TextView companyTextView;

  @NonNull
  public final TextView emailTextView;

  @NonNull
  public final AppCompatButton firstButton;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView phoneTextView;

  @NonNull
  public final ImageView profileImageView;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView reviewsCountTextView;

  @NonNull
  public final TextView reviewsScoreTextView;

  @NonNull
  public final AppCompatButton secondButton;

  @NonNull
  public final AppCompatButton thirdButton;

  @NonNull
  public final ImageView topRightImageView;

  @NonNull
  public final TextView websiteTextView;

  /**
   * Takes the views in the same order the fields are declared. A new child view needs a field, a
   * constructor parameter and a lookup step in bind, all kept in that order.
   */
  private ViewBusinessCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addressTextView, @NonNull TextView companyTextView,
      @NonNull TextView emailTextView, @NonNull AppCompatButton firstButton,
      @NonNull TextView nameTextView, @NonNull TextView phoneTextView,
      @NonNull ImageView profileImageView, @NonNull RatingBar ratingBar,
      @NonNull TextView reviewsCountTextView, @NonNull TextView reviewsScoreTextView,
      @NonNull AppCompatButton secondButton, @NonNull AppCompatButton thirdButton,
      @NonNull ImageView topRightImageView, @NonNull TextView websiteTextView) {
    this.rootView = rootView;
    this.addressTextView = addressTextView;
    this.companyTextView = companyTextView;
    this.emailTextView = emailTextView;
    this.firstButton = firstButton;
    this.nameTextView = nameTextView;
    this.phoneTextView = phoneTextView;
    this.profileImageView = profileImageView;
    this.ratingBar = ratingBar;
    this.reviewsCountTextView = reviewsCountTextView;
    this.reviewsScoreTextView = reviewsScoreTextView;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.topRightImageView = topRightImageView;
    this.websiteTextView = websiteTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBusinessCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the returned root has no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBusinessCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attachToParent is true; attaching happens in a
    // separate step so that bind always receives the inflated root itself. Callers that pass true
    // must also pass a parent.
    View root = inflater.inflate(R.layout.view_business_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBusinessCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Lookups run in the order the fields are declared, so when several views are missing, the
    // error reports the earliest one. If both phoneTextView and websiteTextView are absent, id
    // still holds R.id.phoneTextView at the break, and that is the name the exception carries.
    missingId: {
      id = R.id.addressTextView;
      TextView addressTextView = ViewBindings.findChildViewById(rootView, id);
      if (addressTextView == null) {
        break missingId;
      }

      id = R.id.companyTextView;
      TextView companyTextView = ViewBindings.findChildViewById(rootView, id);
      if (companyTextView == null) {
        break missingId;
      }

      id = R.id.emailTextView;
      TextView emailTextView = ViewBindings.findChildViewById(rootView, id);
      if (emailTextView == null) {
        break missingId;
      }

      id = R.id.firstButton;
      AppCompatButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.phoneTextView;
      TextView phoneTextView = ViewBindings.findChildViewById(rootView, id);
      if (phoneTextView == null) {
        break missingId;
      }

      id = R.id.profileImageView;
      ImageView profileImageView = ViewBindings.findChildViewById(rootView, id);
      if (profileImageView == null) {
        break missingId;
      }

      // The RatingBar is looked up and stored like the text views; this class holds it and sets no
      // rating.
      id = R.id.ratingBar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.reviewsCountTextView;
      TextView reviewsCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (reviewsCountTextView == null) {
        break missingId;
      }

      id = R.id.reviewsScoreTextView;
      TextView reviewsScoreTextView = ViewBindings.findChildViewById(rootView, id);
      if (reviewsScoreTextView == null) {
        break missingId;
      }

      id = R.id.secondButton;
      AppCompatButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.thirdButton;
      AppCompatButton thirdButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdButton == null) {
        break missingId;
      }

      id = R.id.topRightImageView;
      ImageView topRightImageView = ViewBindings.findChildViewById(rootView, id);
      if (topRightImageView == null) {
        break missingId;
      }

      id = R.id.websiteTextView;
      TextView websiteTextView = ViewBindings.findChildViewById(rootView, id);
      if (websiteTextView == null) {
        break missingId;
      }

      // Every local here has passed its null check. The cast requires the root to be a
      // ConstraintLayout, otherwise ClassCastException is thrown before any binding exists.
      return new ViewBusinessCardBinding((ConstraintLayout) rootView, addressTextView,
          companyTextView, emailTextView, firstButton, nameTextView, phoneTextView,
          profileImageView, ratingBar, reviewsCountTextView, reviewsScoreTextView, secondButton,
          thirdButton, topRightImageView, websiteTextView);
    }
    // id still holds the value set just before the failed lookup, so the resource name identifies
    // the missing child. The exception is a NullPointerException with that name appended to a
    // fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
