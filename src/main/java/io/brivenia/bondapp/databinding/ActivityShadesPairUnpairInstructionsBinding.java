/*
 * Gives typed references to the views of the activity_shades_pair_unpair_instructions layout: app
 * bar, toolbar, pairing image, instruction and question texts, and help and positive buttons.
 * Either inflate overload builds the tree and passes its root to bind, which finds each required
 * child and builds the instance; fields never change after that. getRoot and the public rootView
 * field hold the same root LinearLayout.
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

import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

public final class ActivityShadesPairUnpairInstructionsBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the exact view bind received.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final AppCompatButton pairingHelpButton;

  @NonNull
  public final ImageView pairingImageView;

  @NonNull
  public final TextView pairingInstructionsTextView;

  @NonNull
  public final AppCompatButton pairingPositiveButton;

  @NonNull
  public final TextView pairingQuestionTextView;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private: bind is the sole caller, and it reaches here only when every lookup found its view.
   */
  private ActivityShadesPairUnpairInstructionsBinding(@NonNull LinearLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull AppCompatButton pairingHelpButton,
      @NonNull ImageView pairingImageView, @NonNull TextView pairingInstructionsTextView,
      @NonNull AppCompatButton pairingPositiveButton, @NonNull TextView pairingQuestionTextView,
      @NonNull LinearLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.pairingHelpButton = pairingHelpButton;
    this.pairingImageView = pairingImageView;
    this.pairingInstructionsTextView = pairingInstructionsTextView;
    this.pairingPositiveButton = pairingPositiveButton;
    this.pairingQuestionTextView = pairingQuestionTextView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityShadesPairUnpairInstructionsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShadesPairUnpairInstructionsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the layout root, not parent, comes back, and parent serves only to build
    // layout params.
    View root = inflater.inflate(R.layout.activity_shades_pair_unpair_instructions, parent, false);
    // When true, parent must be non-null because addView is invoked on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the add, so a missing view throws with the root already in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityShadesPairUnpairInstructionsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // Any null result breaks out of this labeled block with id still set to the failed resource;
    // falling out leads to the throw, so a return from inside is the only success path.
    missingId: {
      // Lookups go in alphabetical order of field names, so of several missing views the first by
      // that order is named.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.pairingHelpButton;
      AppCompatButton pairingHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (pairingHelpButton == null) {
        break missingId;
      }

      id = R.id.pairingImageView;
      ImageView pairingImageView = ViewBindings.findChildViewById(rootView, id);
      if (pairingImageView == null) {
        break missingId;
      }

      id = R.id.pairingInstructionsTextView;
      TextView pairingInstructionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (pairingInstructionsTextView == null) {
        break missingId;
      }

      id = R.id.pairingPositiveButton;
      AppCompatButton pairingPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (pairingPositiveButton == null) {
        break missingId;
      }

      id = R.id.pairingQuestionTextView;
      TextView pairingQuestionTextView = ViewBindings.findChildViewById(rootView, id);
      if (pairingQuestionTextView == null) {
        break missingId;
      }

      // The root is what is searched, so it is cast, not looked up; a root that is not a
      // LinearLayout throws ClassCastException here once the six lookups above have passed.
      LinearLayout rootView_ = (LinearLayout) rootView;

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

      return new ActivityShadesPairUnpairInstructionsBinding((LinearLayout) rootView, appBar,
          pairingHelpButton, pairingImageView, pairingInstructionsTextView, pairingPositiveButton,
          pairingQuestionTextView, rootView_, scrollView, toolbar);
    }
    // getResourceName gives the failed id's full package:type/entry name, e.g. ending in
    // id/pairingHelpButton when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
