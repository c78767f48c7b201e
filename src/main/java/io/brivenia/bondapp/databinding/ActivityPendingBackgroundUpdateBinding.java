/*
 * Binds the pending-background-update layout to final fields: a ConstraintLayout root with a
 * banner, two guidelines, a scroll view, title and body text, and a done button. inflate inflates
 * R.layout.activity_pending_background_update unattached, adds it to the parent only when asked,
 * and hands it to bind. bind checks the seven required ids in order and either builds the binding
 * or throws NullPointerException naming the first id it could not find. The root is held only in
 * the private field behind getRoot.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityPendingBackgroundUpdateBinding implements ViewBinding {
  /**
   * Top-level view, exposed only through getRoot as the ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout banner;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton doneButton;

  /**
   * Guidelines are looked up like any other child, so removing one from the layout makes bind fail
   * even though it draws nothing.
   */
  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private; only bind creates instances, and only after every lookup succeeded.
   */
  private ActivityPendingBackgroundUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout banner, @NonNull TextView bodyTextView,
      @NonNull AppCompatButton doneButton, @NonNull Guideline guidelineEnd,
      @NonNull Guideline guidelineStart, @NonNull NestedScrollView scrollView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.banner = banner;
    this.bodyTextView = bodyTextView;
    this.doneButton = doneButton;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
    this.scrollView = scrollView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPendingBackgroundUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPendingBackgroundUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the returned view is the layout root rather than the parent, which
    // the cast in bind relies on.
    View root = inflater.inflate(R.layout.activity_pending_background_update, parent, false);
    // addView is called on parent, so passing true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPendingBackgroundUpdateBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Example: if banner and bodyTextView are found but doneButton is not, id was last set to
    // R.id.doneButton, so the exception names doneButton and the guideline checks never run.
    missingId: {
      id = R.id.banner;
      ConstraintLayout banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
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

      id = R.id.guidelineEnd;
      Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guidelineStart;
      Guideline guidelineStart = ViewBindings.findChildViewById(rootView, id);
      if (guidelineStart == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout; it runs only
      // after all seven ids were found.
      return new ActivityPendingBackgroundUpdateBinding((ConstraintLayout) rootView, banner,
          bodyTextView, doneButton, guidelineEnd, guidelineStart, scrollView, titleTextView);
    }
    // This yields the full resource name, for example "io.brivenia.bondapp:id/doneButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
