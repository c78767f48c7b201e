/*
 * Binds the item_remote_state_chip_button layout. Inflation produces a view tree whose root goes
 * to bind, which finds the animation view, the chip layout and three state text views by ID before
 * calling the private constructor. A missing view stops the lookups at once and raises an
 * exception naming it, so a returned binding always has all five views. The root is kept as a
 * FrameLayout and returned from getRoot.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.brivenia.bondapp.R;

public final class ItemRemoteStateChipButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LottieAnimationView buttonAnimationView;

  @NonNull
  public final ConstraintLayout chipLayout;

  @NonNull
  public final TextView firstStateTextView;

  @NonNull
  public final TextView secondStateTextView;

  @NonNull
  public final TextView thirdStateTextView;

  private ItemRemoteStateChipButtonBinding(@NonNull FrameLayout rootView,
      @NonNull LottieAnimationView buttonAnimationView, @NonNull ConstraintLayout chipLayout,
      @NonNull TextView firstStateTextView, @NonNull TextView secondStateTextView,
      @NonNull TextView thirdStateTextView) {
    this.rootView = rootView;
    this.buttonAnimationView = buttonAnimationView;
    this.chipLayout = chipLayout;
    this.firstStateTextView = firstStateTextView;
    this.secondStateTextView = secondStateTextView;
    this.thirdStateTextView = thirdStateTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteStateChipButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root free for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteStateChipButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when a parent is given; the parent only shapes the root's
    // layout params, and addView below does the attaching.
    View root = inflater.inflate(R.layout.item_remote_state_chip_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteStateChipButtonBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its ID.
    int id;
    missingId: {
      // The five lookups follow field order. With buttonAnimationView and chipLayout present but
      // firstStateTextView absent, the block ends with id set to R.id.firstStateTextView.
      id = R.id.buttonAnimationView;
      LottieAnimationView buttonAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (buttonAnimationView == null) {
        break missingId;
      }

      id = R.id.chipLayout;
      ConstraintLayout chipLayout = ViewBindings.findChildViewById(rootView, id);
      if (chipLayout == null) {
        break missingId;
      }

      id = R.id.firstStateTextView;
      TextView firstStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstStateTextView == null) {
        break missingId;
      }

      id = R.id.secondStateTextView;
      TextView secondStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondStateTextView == null) {
        break missingId;
      }

      id = R.id.thirdStateTextView;
      TextView thirdStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (thirdStateTextView == null) {
        break missingId;
      }

      // Casting fails with ClassCastException unless the root of the bound tree is a FrameLayout.
      return new ItemRemoteStateChipButtonBinding((FrameLayout) rootView, buttonAnimationView,
          chipLayout, firstStateTextView, secondStateTextView, thirdStateTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException, rather than a null field, signals the absent view, carrying its
    // resource name from the line above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
