/*
 * Wraps the activity_pairing_action_buttons layout, a CoordinatorLayout screen with app bars, both
 * a collapsing and a fixed toolbar, a device image, question and instruction texts, help and
 * positive buttons, a list and a scroll view. inflate creates the tree detached, optionally adds
 * it to a parent, and always finishes in bind. bind resolves each child by id in a fixed order and
 * keeps them in final fields next to the root. If any lookup returns null, bind throws a
 * NullPointerException carrying that id's resource name, so a returned binding never has a null
 * field. The caller keeps the instance for the screen's lifetime and reads views from its fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityPairingActionButtonsBinding implements ViewBinding {
  /**
   * The object getRoot() returns; the same view is also exposed as the public rootView field,
   * typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar collapsingToolbar;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbarLayout;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final Toolbar fixedToolbar;

  @NonNull
  public final AppCompatButton pairingHelpButton;

  @NonNull
  public final TextView pairingInstructionsTextView;

  @NonNull
  public final AppCompatButton pairingPositiveButton;

  @NonNull
  public final TextView pairingQuestionTextView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Set from the cast done in bind, so it is identical to the private root rather than a separate
   * child.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Reachable only through bind, which supplies non-null views in this exact parameter order.
   */
  private ActivityPairingActionButtonsBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull Toolbar collapsingToolbar,
      @NonNull CollapsingToolbarLayout collapsingToolbarLayout,
      @NonNull ImageView deviceImageView, @NonNull Toolbar fixedToolbar,
      @NonNull AppCompatButton pairingHelpButton, @NonNull TextView pairingInstructionsTextView,
      @NonNull AppCompatButton pairingPositiveButton, @NonNull TextView pairingQuestionTextView,
      @NonNull RecyclerView recyclerView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.collapsingToolbar = collapsingToolbar;
    this.collapsingToolbarLayout = collapsingToolbarLayout;
    this.deviceImageView = deviceImageView;
    this.fixedToolbar = fixedToolbar;
    this.pairingHelpButton = pairingHelpButton;
    this.pairingInstructionsTextView = pairingInstructionsTextView;
    this.pairingPositiveButton = pairingPositiveButton;
    this.pairingQuestionTextView = pairingQuestionTextView;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityPairingActionButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from and the tree stays
    // unattached; the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingActionButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the manual addView below is the only attach step and bind sees
    // the whole tree in either case.
    View root = inflater.inflate(R.layout.activity_pairing_action_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingActionButtonsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out of the block to report its id.
    int id;
    // Each lookup writes id before searching, so on a break the catch-up code below knows which
    // view was absent; a null from any lookup skips every later one.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.collapsingToolbar;
      Toolbar collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.collapsingToolbarLayout;
      CollapsingToolbarLayout collapsingToolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbarLayout == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.fixedToolbar;
      Toolbar fixedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (fixedToolbar == null) {
        break missingId;
      }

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

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // A non-CoordinatorLayout root throws ClassCastException here, after the first ten lookups
      // succeed and before scrollView is checked.
      CoordinatorLayout rootView_1 = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The root appears twice, once cast inline for getRoot() and once as rootView_1 for the
      // public rootView field, so both name one object.
      return new ActivityPairingActionButtonsBinding((CoordinatorLayout) rootView, appBar, collapsingToolbar,
          collapsingToolbarLayout, deviceImageView, fixedToolbar, pairingHelpButton,
          pairingInstructionsTextView, pairingPositiveButton, pairingQuestionTextView, recyclerView,
          rootView_1, scrollView);
    }
    // For example, if every view through pairingQuestionTextView is found but R.id.recyclerView is
    // not, id is R.id.recyclerView and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
