/*
 * Binds the views of the bond_remote_button_view layout, a ConstraintLayout root holding a
 * LottieAnimationView and a ProgressBar. inflate loads the layout and passes its root to bind.
 * bind resolves the two children in order and either builds the instance or throws a
 * NullPointerException naming the first missing id. actionButtonContainer is the root itself, so
 * it and getRoot always return the same view.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.brivenia.bondapp.R;

public final class BondRemoteButtonViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled in bind by casting the root rather than by id lookup, so it is never reported missing.
   */
  @NonNull
  public final ConstraintLayout actionButtonContainer;

  @NonNull
  public final LottieAnimationView buttonAnimationView;

  @NonNull
  public final ProgressBar progressBar;

  private BondRemoteButtonViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout actionButtonContainer,
      @NonNull LottieAnimationView buttonAnimationView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.actionButtonContainer = actionButtonContainer;
    this.buttonAnimationView = buttonAnimationView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BondRemoteButtonViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BondRemoteButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout params; when attachToParent is true it must be non-null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.bond_remote_button_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BondRemoteButtonViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // Cast before the lookups, so a root of another type throws ClassCastException before a
      // missing child is reported.
      ConstraintLayout actionButtonContainer = (ConstraintLayout) rootView;

      id = R.id.buttonAnimationView;
      LottieAnimationView buttonAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (buttonAnimationView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Reached only after both lookups succeed; the same root object is passed as rootView and as
      // actionButtonContainer.
      return new BondRemoteButtonViewBinding((ConstraintLayout) rootView, actionButtonContainer,
          buttonAnimationView, progressBar);
    }
    // Reached only through a break, with id still holding the failed lookup's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
