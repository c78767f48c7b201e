/*
 * Binds the views of the bond_action_button_view layout, a FrameLayout root holding a
 * LottieAnimationView and a ProgressBar. inflate loads the layout and passes its root to bind.
 * bind resolves the two children and either builds the instance or throws a NullPointerException
 * naming the first missing id. actionButtonContainer is the root FrameLayout itself, so that field
 * and getRoot return the same view.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.brivenia.bondapp.R;

public final class BondActionButtonViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Not looked up by id; bind assigns the root itself here, so it always equals getRoot's result.
   */
  @NonNull
  public final FrameLayout actionButtonContainer;

  @NonNull
  public final LottieAnimationView actionButtonImage;

  @NonNull
  public final ProgressBar progressBar;

  private BondActionButtonViewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout actionButtonContainer, @NonNull LottieAnimationView actionButtonImage,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.actionButtonContainer = actionButtonContainer;
    this.actionButtonImage = actionButtonImage;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BondActionButtonViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BondActionButtonViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is given only for layout params; when attachToParent is true it must be non-null,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.bond_action_button_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BondActionButtonViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a FrameLayout throws ClassCastException
      // before a missing child would be reported.
      FrameLayout actionButtonContainer = (FrameLayout) rootView;

      id = R.id.actionButtonImage;
      LottieAnimationView actionButtonImage = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonImage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Reached only after both lookups succeed; the root is passed twice, as rootView and as
      // actionButtonContainer.
      return new BondActionButtonViewBinding((FrameLayout) rootView, actionButtonContainer,
          actionButtonImage, progressBar);
    }
    // Reached only through a break, with id holding the child that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
