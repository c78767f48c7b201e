/*
 * Wraps the activity_pairing_instructions layout, a CoordinatorLayout screen with an app bar
 * holding collapsing and fixed toolbars, device and pairing images, question and instruction
 * texts, a button row with help and positive buttons, and a scroll view. Either inflate overload
 * creates the views and then calls bind. bind finds each child by id in a fixed sequence and
 * stores the results with the root in final fields. A lookup that returns null makes bind throw a
 * NullPointerException with that id's resource name, so callers get either a complete binding or
 * no binding. The binding holds no other state, so it is kept only as long as its views are in
 * use.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityPairingInstructionsBinding implements ViewBinding {
  /**
   * Root passed to bind and handed out by getRoot(); the public rootView field is this same object
   * under its CoordinatorLayout type.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Typed as a plain LinearLayout here, so the layout must declare buttonsLayout with a compatible
   * type or the lookup assignment fails at runtime.
   */
  @NonNull
  public final LinearLayout buttonsLayout;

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
  public final ImageView pairingImageView;

  @NonNull
  public final TextView pairingInstructionsTextView;

  @NonNull
  public final AppCompatButton pairingPositiveButton;

  @NonNull
  public final TextView pairingQuestionTextView;

  /**
   * Same object as the private root, assigned from the cast bind performs just before the
   * scrollView lookup.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Private; bind is the only caller and passes arguments in this order, so any layout change must
   * keep both lists aligned.
   */
  private ActivityPairingInstructionsBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull LinearLayout buttonsLayout,
      @NonNull Toolbar collapsingToolbar, @NonNull CollapsingToolbarLayout collapsingToolbarLayout,
      @NonNull ImageView deviceImageView, @NonNull Toolbar fixedToolbar,
      @NonNull AppCompatButton pairingHelpButton, @NonNull ImageView pairingImageView,
      @NonNull TextView pairingInstructionsTextView, @NonNull AppCompatButton pairingPositiveButton,
      @NonNull TextView pairingQuestionTextView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.buttonsLayout = buttonsLayout;
    this.collapsingToolbar = collapsingToolbar;
    this.collapsingToolbarLayout = collapsingToolbarLayout;
    this.deviceImageView = deviceImageView;
    this.fixedToolbar = fixedToolbar;
    this.pairingHelpButton = pairingHelpButton;
    this.pairingImageView = pairingImageView;
    this.pairingInstructionsTextView = pairingInstructionsTextView;
    this.pairingPositiveButton = pairingPositiveButton;
    this.pairingQuestionTextView = pairingQuestionTextView;
    this.rootView = rootView;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityPairingInstructionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, which never reaches addView, so no container is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingInstructionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent set layout params while keeping the attach
    // step under attachToParent; true with a null parent fails in addView with
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_pairing_instructions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingInstructionsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out of the block to report its id.
    int id;
    // Each step stores an id before its lookup; the first null breaks out with that id, and later
    // lookups are skipped.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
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

      // ClassCastException is thrown here if the root is not a CoordinatorLayout, after the eleven
      // preceding lookups succeed.
      CoordinatorLayout rootView_1 = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The root is passed both directly and as rootView_1, so getRoot() and rootView always
      // match.
      return new ActivityPairingInstructionsBinding((CoordinatorLayout) rootView, appBar,
          buttonsLayout, collapsingToolbar, collapsingToolbarLayout, deviceImageView, fixedToolbar,
          pairingHelpButton, pairingImageView, pairingInstructionsTextView, pairingPositiveButton,
          pairingQuestionTextView, rootView_1, scrollView);
    }
    // For example, a layout missing only R.id.scrollView gets through every earlier check and the
    // cast, then fails here with the scrollView resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
