/*
 * Wraps the activity_pairing_bullet_instructions layout: a CoordinatorLayout screen with an app
 * bar, a collapsing toolbar layout and toolbar, a device image, a question text, a list, and a
 * buttons row holding help and positive buttons. inflate produces the tree and bind turns it into
 * a holder of typed child references. Lookups run one after another and the first missing id ends
 * the search with a NullPointerException naming that id. A successfully returned binding therefore
 * has every child filled in for callers to wire up.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityPairingBulletInstructionsBinding implements ViewBinding {
  /**
   * Root given to bind and returned by getRoot(); rootView below points at the same object.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayoutCompat buttonsLayout;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton helpButton;

  @NonNull
  public final AppCompatButton positiveButton;

  @NonNull
  public final TextView questionTextView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private, so every instance passes through bind's null checks first.
   */
  private ActivityPairingBulletInstructionsBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull LinearLayoutCompat buttonsLayout,
      @NonNull ImageView deviceImageView, @NonNull AppCompatButton helpButton,
      @NonNull AppCompatButton positiveButton, @NonNull TextView questionTextView,
      @NonNull RecyclerView recyclerView, @NonNull CoordinatorLayout rootView,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.buttonsLayout = buttonsLayout;
    this.deviceImageView = deviceImageView;
    this.helpButton = helpButton;
    this.positiveButton = positiveButton;
    this.questionTextView = questionTextView;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityPairingBulletInstructionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params are not derived from any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingBulletInstructionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout params; attaching is done below, only when
    // attachToParent is true, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_pairing_bullet_instructions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingBulletInstructionsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out of the block to report its id.
    int id;
    // The labeled block gives every failed lookup one shared exit, where id still holds the value
    // assigned just before the failing search.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayoutCompat buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.helpButton;
      AppCompatButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.positiveButton;
      AppCompatButton positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.questionTextView;
      TextView questionTextView = ViewBindings.findChildViewById(rootView, id);
      if (questionTextView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException for a root that is not a CoordinatorLayout, but only once the
      // first seven children have been found.
      CoordinatorLayout rootView_1 = (CoordinatorLayout) rootView;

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

      // Both root arguments come from the same rootView, so getRoot() and the rootView field
      // return one view.
      return new ActivityPairingBulletInstructionsBinding((CoordinatorLayout) rootView, appBar,
          buttonsLayout, deviceImageView, helpButton, positiveButton, questionTextView, recyclerView,
          rootView_1, toolbar, toolbarLayout);
    }
    // If R.id.buttonsLayout is absent, id was last set to it and the message reports that resource
    // name; the views after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
