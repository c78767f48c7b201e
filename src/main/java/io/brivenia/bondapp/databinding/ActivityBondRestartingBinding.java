/*
 * Inflates or adopts the view tree of R.layout.activity_bond_restarting and keeps typed references
 * to its CoordinatorLayout root and six descendants: an app bar, a continue button, an ImageView,
 * a NestedScrollView, an instruction TextView and a Toolbar. Both inflate overloads end in bind,
 * which is the only caller of the private constructor. Any instance therefore holds every view,
 * and none of its fields is ever null.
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

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_bond_restarting.
 */
public final class ActivityBondRestartingBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout because bind casts the root to that class, so any other root makes
   * bind throw ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView step2InstructionTextView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBondRestartingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull AppCompatButton continueButton,
      @NonNull ImageView deviceImageView, @NonNull NestedScrollView scrollView,
      @NonNull TextView step2InstructionTextView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.continueButton = continueButton;
    this.deviceImageView = deviceImageView;
    this.scrollView = scrollView;
    this.step2InstructionTextView = step2InstructionTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBondRestartingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root receives no container layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBondRestartingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false on purpose: parent only shapes the root's layout params, and the
    // attach below is done by hand. A true attachToParent with a null parent therefore fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_bond_restarting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBondRestartingBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run alphabetically by field name, and each one stores its id first. For example, if
    // deviceImageView and scrollView are both absent, the break happens at deviceImageView and
    // only that name reaches the message.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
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

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.step2InstructionTextView;
      TextView step2InstructionTextView = ViewBindings.findChildViewById(rootView, id);
      if (step2InstructionTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityBondRestartingBinding((CoordinatorLayout) rootView, appBar, continueButton,
          deviceImageView, scrollView, step2InstructionTextView, toolbar);
    }
    // The numeric id becomes its package:type/name string through getResourceName. The unchecked
    // NullPointerException leaves no throws clause for callers.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
