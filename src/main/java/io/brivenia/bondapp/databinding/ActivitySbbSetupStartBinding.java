/*
 * Gives typed access to the views of the activity_sbb_setup_start layout. Either inflate overload
 * builds the view tree from that layout and passes its root to bind. bind resolves each required
 * child by id and hands them all to the private constructor, or throws on the first id it cannot
 * find. All fields are final, so an instance is tied to one view tree, whose outermost
 * LinearLayout getRoot returns.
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

public final class ActivitySbbSetupStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final View bottomEmptyView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final ImageView manufacturerImageView;

  @NonNull
  public final AppCompatButton nextButton;

  /**
   * Holds the same object as rootView_, because bind passes the one cast root for both; this field
   * and getRoot() are identical.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View topEmptyView;

  @NonNull
  public final ImageView welcomeImageView;

  private ActivitySbbSetupStartBinding(@NonNull LinearLayout rootView_,
      @NonNull TextView bodyTextView, @NonNull View bottomEmptyView,
      @NonNull LinearLayout buttonsLayout, @NonNull AppCompatButton cancelButton,
      @NonNull ImageView manufacturerImageView, @NonNull AppCompatButton nextButton,
      @NonNull LinearLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull TextView titleTextView, @NonNull Toolbar toolbar, @NonNull View topEmptyView,
      @NonNull ImageView welcomeImageView) {
    this.rootView_ = rootView_;
    this.bodyTextView = bodyTextView;
    this.bottomEmptyView = bottomEmptyView;
    this.buttonsLayout = buttonsLayout;
    this.cancelButton = cancelButton;
    this.manufacturerImageView = manufacturerImageView;
    this.nextButton = nextButton;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
    this.topEmptyView = topEmptyView;
    this.welcomeImageView = welcomeImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivitySbbSetupStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent: the root gets no parent layout params and
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySbbSetupStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout root rather than the parent,
    // which bind needs; the parent only supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.activity_sbb_setup_start, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySbbSetupStartBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // id is reassigned before each search, so after a break it names the view that was absent;
    // lookups run in field order, so only the first missing one is reported.
    missingId: {
      id = R.id.bodyTextView;
      // findChildViewById looks among the root's descendants and returns null when no view has the
      // id.
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.bottomEmptyView;
      View bottomEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (bottomEmptyView == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cancelButton;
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

      // The root is taken by cast, not lookup; a root that is not a LinearLayout throws
      // ClassCastException here instead of the missing-view error.
      LinearLayout rootView_ = (LinearLayout) rootView;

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

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topEmptyView;
      View topEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (topEmptyView == null) {
        break missingId;
      }

      id = R.id.welcomeImageView;
      ImageView welcomeImageView = ViewBindings.findChildViewById(rootView, id);
      if (welcomeImageView == null) {
        break missingId;
      }

      return new ActivitySbbSetupStartBinding((LinearLayout) rootView, bodyTextView,
          bottomEmptyView, buttonsLayout, cancelButton, manufacturerImageView, nextButton, rootView_,
          scrollView, titleTextView, toolbar, topEmptyView, welcomeImageView);
    }
    // For example, a tree lacking titleTextView passes the first six lookups and the cast, then
    // breaks with id = R.id.titleTextView, and getResourceName turns that into a
    // package:id/titleTextView string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
