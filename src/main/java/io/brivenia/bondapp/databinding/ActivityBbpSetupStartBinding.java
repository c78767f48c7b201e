/*
 * Inflates or adopts the view tree of R.layout.activity_bbp_setup_start and keeps typed references
 * to its CoordinatorLayout root and seven descendants, among them a LottieAnimationView, two
 * AppCompatButtons and a NestedScrollView. Both inflate overloads end in bind, which is the only
 * caller of the private constructor, so every instance already holds all seven views. Callers read
 * the views through the final fields instead of looking them up again.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_bbp_setup_start.
 */
public final class ActivityBbpSetupStartBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout because bind casts the root to it, so any other root class makes
   * bind throw ClassCastException instead of returning.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final LottieAnimationView bridgeImageView;

  @NonNull
  public final AppCompatButton helpButton;

  @NonNull
  public final AppCompatButton nextButton;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBbpSetupStartBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull LottieAnimationView bridgeImageView, @NonNull AppCompatButton helpButton,
      @NonNull AppCompatButton nextButton, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.bridgeImageView = bridgeImageView;
    this.helpButton = helpButton;
    this.nextButton = nextButton;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBbpSetupStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBbpSetupStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // that parent without adding it. The addView below does the attaching, so attachToParent true
    // with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_bbp_setup_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBbpSetupStartBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in alphabetical order of field name, and each one sets id first. For
    // example, if bodyTextView is found but bridgeImageView is not, the block is left with id
    // equal to R.id.bridgeImageView. Only that first missing view is reported, even when later
    // ones are also absent.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.bridgeImageView;
      LottieAnimationView bridgeImageView = ViewBindings.findChildViewById(rootView, id);
      if (bridgeImageView == null) {
        break missingId;
      }

      id = R.id.helpButton;
      AppCompatButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.nextButton;
      AppCompatButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityBbpSetupStartBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          bridgeImageView, helpButton, nextButton, scrollView, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/name string for the message.
    // Because NullPointerException is unchecked, callers need no throws clause.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
