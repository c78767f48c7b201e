/*
 * Gives typed references to the views of the activity_shades_pairing_instructions layout: an app
 * bar, collapsing toolbar layout and toolbar, device and pairing images, instruction and question
 * texts, and help and positive buttons. Either inflate overload builds the tree and passes its
 * root to bind, which resolves every required child and creates the instance; the fields are
 * final. getRoot and the public rootView field both yield the root CoordinatorLayout.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityShadesPairingInstructionsBinding implements ViewBinding {
  /**
   * Backs getRoot; it is the very view bind was given.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView deviceImageView;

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

  /**
   * Assigned from a cast of the root rather than a lookup, so it is identical to rootView_.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private, so bind is the only creator and each argument has already been checked for null.
   */
  private ActivityShadesPairingInstructionsBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton pairingHelpButton, @NonNull ImageView pairingImageView,
      @NonNull TextView pairingInstructionsTextView, @NonNull AppCompatButton pairingPositiveButton,
      @NonNull TextView pairingQuestionTextView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.deviceImageView = deviceImageView;
    this.pairingHelpButton = pairingHelpButton;
    this.pairingImageView = pairingImageView;
    this.pairingInstructionsTextView = pairingInstructionsTextView;
    this.pairingPositiveButton = pairingPositiveButton;
    this.pairingQuestionTextView = pairingQuestionTextView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityShadesPairingInstructionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is left detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShadesPairingInstructionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout root rather than parent and skip attaching;
    // parent, if given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_shades_pairing_instructions, parent, false);
    // Needs a non-null parent when true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShadesPairingInstructionsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // A null lookup breaks out of this labeled block with id still naming the view sought, so
    // control reaches the throw; success only returns from inside.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // Lookups follow the field names alphabetically, so if deviceImageView and toolbar are both
      // missing, deviceImageView is reported.
      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.pairingHelpButton;
      AppCompatButton pairingHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (pairingHelpButton == null) {
        break missingId;
      }

      // Typed as ImageView by this variable, so a view with this id of another class throws
      // ClassCastException, not the missing-view error.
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

      // The root is the view searched, so it is cast, not found; a root of another type throws
      // ClassCastException here after the seven lookups above succeed.
      CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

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

      id = R.id.toolbarLayout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      return new ActivityShadesPairingInstructionsBinding((CoordinatorLayout) rootView, appBar,
          deviceImageView, pairingHelpButton, pairingImageView, pairingInstructionsTextView,
          pairingPositiveButton, pairingQuestionTextView, rootView_, scrollView, toolbar,
          toolbarLayout);
    }
    // getResourceName expands the failed id into a full package:type/entry name, e.g. ending in
    // id/toolbarLayout when only that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
