/*
 * Gives typed access to the close button, learn-more button and toolbar of the
 * activity_firefly_pairing_upsell layout, rooted in a LinearLayout. The inflate overloads create
 * the view tree and hand its root to bind. bind resolves the three children in a fixed order and
 * stops at the first one it cannot find. A returned binding therefore always holds non-null
 * references, and getRoot gives the root to use as the screen's content.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_firefly_pairing_upsell.
 */
public final class ActivityFireflyPairingUpsellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton closeButton;

  @NonNull
  public final AppCompatButton learnMoreButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityFireflyPairingUpsellBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton closeButton, @NonNull AppCompatButton learnMoreButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.learnMoreButton = learnMoreButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFireflyPairingUpsellBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout parameters from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFireflyPairingUpsellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that the same root is returned to bind whether or not it
    // is added below. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_firefly_pairing_upsell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFireflyPairingUpsellBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order closeButton, learnMoreButton, toolbar, and id keeps the ID of the
    // current step. If two views are absent, only the first in that order is reported.
    missingId: {
      id = R.id.closeButton;
      AppCompatButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.learnMoreButton;
      AppCompatButton learnMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (learnMoreButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. The cast requires the inflated root to be a
      // LinearLayout.
      return new ActivityFireflyPairingUpsellBinding((LinearLayout) rootView, closeButton,
          learnMoreButton, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the stored ID back into its resource name, so a missing
    // learnMoreButton yields a message ending in its package-qualified id/learnMoreButton name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
