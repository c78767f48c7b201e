/*
 * Gives typed access to the item_review_card layout, which holds three cards, each paired with a
 * question text view and a negative and a positive button. Inflation passes the new tree to bind,
 * which looks up all twelve child views by ID in field order and constructs the binding only after
 * the last one is found. A single absent view ends the search and raises an exception carrying its
 * resource name, so no binding is ever returned with a missing view.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * All twelve view fields are public and final; callers read them directly and cannot swap in other
 * views after binding.
 */
public final class ItemReviewCardBinding implements ViewBinding {
  /**
   * Stays private; getRoot returns it typed as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView enjoyingCardView;

  @NonNull
  public final AppCompatButton enjoyingNegativeButton;

  @NonNull
  public final AppCompatButton enjoyingPositiveButton;

  @NonNull
  public final TextView enjoyingQuestionTextView;

  @NonNull
  public final CardView feedbackCardView;

  @NonNull
  public final AppCompatButton feedbackNegativeButton;

  @NonNull
  public final AppCompatButton feedbackPositiveButton;

  @NonNull
  public final TextView feedbackQuestionTextView;

  @NonNull
  public final CardView reviewCardView;

  @NonNull
  public final AppCompatButton reviewNegativeButton;

  @NonNull
  public final AppCompatButton reviewPositiveButton;

  @NonNull
  public final TextView reviewQuestionTextView;

  /**
   * Callable only from bind, after every argument has been checked for null.
   */
  private ItemReviewCardBinding(@NonNull FrameLayout rootView, @NonNull CardView enjoyingCardView,
      @NonNull AppCompatButton enjoyingNegativeButton,
      @NonNull AppCompatButton enjoyingPositiveButton,
      @NonNull TextView enjoyingQuestionTextView, @NonNull CardView feedbackCardView,
      @NonNull AppCompatButton feedbackNegativeButton,
      @NonNull AppCompatButton feedbackPositiveButton,
      @NonNull TextView feedbackQuestionTextView, @NonNull CardView reviewCardView,
      @NonNull AppCompatButton reviewNegativeButton,
      @NonNull AppCompatButton reviewPositiveButton,
      @NonNull TextView reviewQuestionTextView) {
    this.rootView = rootView;
    this.enjoyingCardView = enjoyingCardView;
    this.enjoyingNegativeButton = enjoyingNegativeButton;
    this.enjoyingPositiveButton = enjoyingPositiveButton;
    this.enjoyingQuestionTextView = enjoyingQuestionTextView;
    this.feedbackCardView = feedbackCardView;
    this.feedbackNegativeButton = feedbackNegativeButton;
    this.feedbackPositiveButton = feedbackPositiveButton;
    this.feedbackQuestionTextView = feedbackQuestionTextView;
    this.reviewCardView = reviewCardView;
    this.reviewNegativeButton = reviewNegativeButton;
    this.reviewPositiveButton = reviewPositiveButton;
    this.reviewQuestionTextView = reviewQuestionTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets default layout params and remains unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent; that root is what bind needs, and addView attaches it when asked.
    View root = inflater.inflate(R.layout.item_review_card, parent, false);
    if (attachToParent) {
      // Needs a non-null parent; a null one with attachToParent true throws here before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewCardBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its ID.
    int id;
    missingId: {
      // Each step stores the ID in id before its lookup. For instance, if the four enjoying views
      // resolve but feedbackCardView does not, the break leaves id as R.id.feedbackCardView, and
      // the later views are never searched.
      id = R.id.enjoyingCardView;
      CardView enjoyingCardView = ViewBindings.findChildViewById(rootView, id);
      if (enjoyingCardView == null) {
        break missingId;
      }

      id = R.id.enjoyingNegativeButton;
      AppCompatButton enjoyingNegativeButton = ViewBindings.findChildViewById(rootView, id);
      if (enjoyingNegativeButton == null) {
        break missingId;
      }

      id = R.id.enjoyingPositiveButton;
      AppCompatButton enjoyingPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (enjoyingPositiveButton == null) {
        break missingId;
      }

      id = R.id.enjoyingQuestionTextView;
      TextView enjoyingQuestionTextView = ViewBindings.findChildViewById(rootView, id);
      if (enjoyingQuestionTextView == null) {
        break missingId;
      }

      id = R.id.feedbackCardView;
      CardView feedbackCardView = ViewBindings.findChildViewById(rootView, id);
      if (feedbackCardView == null) {
        break missingId;
      }

      id = R.id.feedbackNegativeButton;
      AppCompatButton feedbackNegativeButton = ViewBindings.findChildViewById(rootView, id);
      if (feedbackNegativeButton == null) {
        break missingId;
      }

      id = R.id.feedbackPositiveButton;
      AppCompatButton feedbackPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (feedbackPositiveButton == null) {
        break missingId;
      }

      id = R.id.feedbackQuestionTextView;
      TextView feedbackQuestionTextView = ViewBindings.findChildViewById(rootView, id);
      if (feedbackQuestionTextView == null) {
        break missingId;
      }

      id = R.id.reviewCardView;
      CardView reviewCardView = ViewBindings.findChildViewById(rootView, id);
      if (reviewCardView == null) {
        break missingId;
      }

      id = R.id.reviewNegativeButton;
      AppCompatButton reviewNegativeButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewNegativeButton == null) {
        break missingId;
      }

      id = R.id.reviewPositiveButton;
      AppCompatButton reviewPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewPositiveButton == null) {
        break missingId;
      }

      id = R.id.reviewQuestionTextView;
      TextView reviewQuestionTextView = ViewBindings.findChildViewById(rootView, id);
      if (reviewQuestionTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout; a different root type fails this cast with
      // ClassCastException.
      return new ItemReviewCardBinding((FrameLayout) rootView, enjoyingCardView,
          enjoyingNegativeButton, enjoyingPositiveButton, enjoyingQuestionTextView,
          feedbackCardView, feedbackNegativeButton, feedbackPositiveButton,
          feedbackQuestionTextView, reviewCardView, reviewNegativeButton, reviewPositiveButton,
          reviewQuestionTextView);
    }
    // getResourceName maps the stored numeric ID back to its full resource name, so the message
    // identifies the first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
