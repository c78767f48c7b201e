/*
 * Gives typed references to the views of the activity_shades_pair_unpair_remote layout, among them
 * a FrameLayout pairUnpairButton, a progress bar, an action text and help and positive buttons.
 * inflate produces the view tree and hands the root to bind, which resolves all required children
 * and builds the immutable instance. The root LinearLayout is exposed twice, through getRoot and
 * the public rootView field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public final class ActivityShadesPairUnpairRemoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout pairUnpairButton;

  @NonNull
  public final AppCompatButton pairingHelpButton;

  @NonNull
  public final TextView pairingInstructionsTextView;

  @NonNull
  public final AppCompatButton pairingPositiveButton;

  @NonNull
  public final TextView pairingQuestionTextView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Filled by casting the root, not by id, so it is the same object getRoot() returns.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind constructs it only after all ten child lookups succeed.
   */
  private ActivityShadesPairUnpairRemoteBinding(@NonNull LinearLayout rootView_,
      @NonNull TextView actionTextView, @NonNull AppBarLayout appBar,
      @NonNull FrameLayout pairUnpairButton, @NonNull AppCompatButton pairingHelpButton,
      @NonNull TextView pairingInstructionsTextView,
      @NonNull AppCompatButton pairingPositiveButton,
      @NonNull TextView pairingQuestionTextView, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.actionTextView = actionTextView;
    this.appBar = appBar;
    this.pairUnpairButton = pairUnpairButton;
    this.pairingHelpButton = pairingHelpButton;
    this.pairingInstructionsTextView = pairingInstructionsTextView;
    this.pairingPositiveButton = pairingPositiveButton;
    this.pairingQuestionTextView = pairingQuestionTextView;
    this.progressBar = progressBar;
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
  public static ActivityShadesPairUnpairRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShadesPairUnpairRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false the inflater hands back the layout root instead of parent and does not attach; a
    // given parent only yields the root's layout params.
    View root = inflater.inflate(R.layout.activity_shades_pair_unpair_remote, parent, false);
    // A true flag needs a non-null parent, as addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    // Because bind follows the add, a missing view throws with the root already placed in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityShadesPairUnpairRemoteBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // A null result breaks out of this labeled block with id still on the resource just tried,
    // leading to the throw after it; only a full pass returns.
    missingId: {
      id = R.id.actionTextView;
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // Declared as FrameLayout, so a view under this id of an unrelated type fails with
      // ClassCastException rather than the missing-view error.
      id = R.id.pairUnpairButton;
      FrameLayout pairUnpairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairUnpairButton == null) {
        break missingId;
      }

      // Order is by field name in character order: uppercase U sorts before lowercase i, so
      // pairUnpairButton is checked, and reported if missing, before pairingHelpButton.
      id = R.id.pairingHelpButton;
      AppCompatButton pairingHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (pairingHelpButton == null) {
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

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Cast rather than found, since the root is the view being searched; a non-LinearLayout root
      // throws ClassCastException, reached only after the eight lookups above pass.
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

      return new ActivityShadesPairUnpairRemoteBinding((LinearLayout) rootView, actionTextView,
          appBar, pairUnpairButton, pairingHelpButton, pairingInstructionsTextView,
          pairingPositiveButton, pairingQuestionTextView, progressBar, rootView_, scrollView,
          toolbar);
    }
    // getResourceName turns the failed id into its full package:type/entry form, e.g. ending in
    // id/progressBar when only that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
