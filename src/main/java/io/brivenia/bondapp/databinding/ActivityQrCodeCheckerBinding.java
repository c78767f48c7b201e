/*
 * Binds the QR-code checker layout: a ConstraintLayout root holding a toolbar, a content layout, a
 * progress indicator, an error image, title, subtitle and message text, and two buttons. The
 * inflate overloads inflate R.layout.activity_qr_code_checker without attaching it, add it to the
 * parent only when asked, and delegate to bind. bind resolves each required id in a fixed order
 * and builds the binding only if all are present; otherwise it throws NullPointerException with
 * the resource name of the first id it could not find. The root is reachable both through getRoot
 * and through the public rootView field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.brivenia.bondapp.R;

public final class ActivityQrCodeCheckerBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind sets this field and rootView to the same object.
   */
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final AppCompatImageView errorImageView;

  @NonNull
  public final TextView messageTextView;

  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final CircularProgressIndicator progressView;

  /**
   * Comes from casting the bound view, not from an id lookup, so it is not checked for null.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton secondaryButton;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; arguments arrive in the same order as the lookups in bind, with the root twice.
   */
  private ActivityQrCodeCheckerBinding(@NonNull ConstraintLayout root,
      @NonNull LinearLayout contentLayout, @NonNull AppCompatImageView errorImageView,
      @NonNull TextView messageTextView, @NonNull AppCompatButton primaryButton,
      @NonNull CircularProgressIndicator progressView, @NonNull ConstraintLayout rootView2,
      @NonNull AppCompatButton secondaryButton, @NonNull TextView subtitleTextView,
      @NonNull TextView titleTextView, @NonNull Toolbar toolbar) {
    this.root = root;
    this.contentLayout = contentLayout;
    this.errorImageView = errorImageView;
    this.messageTextView = messageTextView;
    this.primaryButton = primaryButton;
    this.progressView = progressView;
    this.rootView = rootView2;
    this.secondaryButton = secondaryButton;
    this.subtitleTextView = subtitleTextView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityQrCodeCheckerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrCodeCheckerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so LayoutInflater returns the layout root and not the parent; bind casts
    // that root.
    View root = inflater.inflate(R.layout.activity_qr_code_checker, parent, false);
    // addView is called on parent, so a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrCodeCheckerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Example: if contentLayout is found but errorImageView is not, the block is left with id
    // equal to R.id.errorImageView, and the remaining seven lookups are skipped.
    missingId: {
      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.errorImageView;
      AppCompatImageView errorImageView = ViewBindings.findChildViewById(rootView, id);
      if (errorImageView == null) {
        break missingId;
      }

      id = R.id.messageTextView;
      TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.progressView;
      CircularProgressIndicator progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // If the root is not a ConstraintLayout, this cast throws ClassCastException before
      // secondaryButton, subtitleTextView, titleTextView and toolbar are checked.
      ConstraintLayout rootView2 = (ConstraintLayout) rootView;

      id = R.id.secondaryButton;
      AppCompatButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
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

      // Reached only after all nine lookups returned non-null; the second cast repeats the one
      // above on the same object.
      return new ActivityQrCodeCheckerBinding((ConstraintLayout) rootView, contentLayout,
          errorImageView, messageTextView, primaryButton, progressView, rootView2,
          secondaryButton, subtitleTextView, titleTextView, toolbar);
    }
    // This yields the full resource name, for example "io.brivenia.bondapp:id/primaryButton".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so it reaches both inflate overloads' callers undeclared;
    // getResourceName throws Resources.NotFoundException for an id with no name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
