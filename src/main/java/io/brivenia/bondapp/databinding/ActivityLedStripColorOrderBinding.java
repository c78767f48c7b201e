/*
 * Gives callers typed references to the views of the activity_led_strip_color_order layout, rooted
 * at a CoordinatorLayout. The inflate overloads create the view tree and hand its root to bind.
 * bind resolves nine child ids one after another, casts the root for the public rootView field,
 * and builds the instance through the private constructor only when nothing is missing. The
 * private rootView_ behind getRoot and the public rootView end up as the same object.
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

public final class ActivityLedStripColorOrderBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final LinearLayout cardContainer;

  /**
   * changeLedStripButton and continueButton are both looked up as AppCompatButton, so each id must
   * belong to an AppCompatButton or a subclass.
   */
  @NonNull
  public final AppCompatButton changeLedStripButton;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final ImageView deviceImageView;

  /**
   * Filled from the cast root, not from an id lookup.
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
   * Parameters follow the lookup order in bind, with the root first. The two CoordinatorLayout
   * parameters receive the same view.
   */
  private ActivityLedStripColorOrderBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull LinearLayout cardContainer, @NonNull AppCompatButton changeLedStripButton,
      @NonNull AppCompatButton continueButton, @NonNull ImageView deviceImageView,
      @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.cardContainer = cardContainer;
    this.changeLedStripButton = changeLedStripButton;
    this.continueButton = continueButton;
    this.deviceImageView = deviceImageView;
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
  public static ActivityLedStripColorOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout_ attributes cannot become layout params during
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLedStripColorOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes attachToRoot false and attaches separately, since inflate with true returns the
    // parent and bind must be given the layout's own root.
    View root = inflater.inflate(R.layout.activity_led_strip_color_order, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLedStripColorOrderBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.appBar;
      // A view found under the appBar id that is not an AppBarLayout throws ClassCastException at
      // this assignment, not the missing-view exception.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.changeLedStripButton;
      AppCompatButton changeLedStripButton = ViewBindings.findChildViewById(rootView, id);
      if (changeLedStripButton == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      // The root is cast after deviceImageView and before scrollView. With a root of another type,
      // the ClassCastException here hides any missing scrollView, toolbar or toolbarLayout.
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

      // This second cast of the root cannot fail, since the same object already passed the cast to
      // the local rootView_.
      return new ActivityLedStripColorOrderBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          cardContainer, changeLedStripButton, continueButton, deviceImageView, rootView_, scrollView,
          toolbar, toolbarLayout);
    }
    // A missing cardContainer, for example, gives "Missing required view with ID:
    // io.brivenia.bondapp:id/cardContainer".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
