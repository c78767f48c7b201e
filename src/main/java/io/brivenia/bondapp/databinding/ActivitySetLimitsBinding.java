/*
 * Collects the layout root and the fourteen required child views of the activity_set_limits layout
 * into final fields, with the ConstraintLayout root kept privately for getRoot. Callers inflate
 * the layout through either inflate overload, which forwards the created root to bind. bind
 * resolves the children by id in a fixed order and builds the holder only when all are present. A
 * missing child ends the search at once with a NullPointerException naming that id, so no partly
 * filled instance is ever returned.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.brivenia.bondapp.R;

public final class ActivitySetLimitsBinding implements ViewBinding {
  /**
   * No public field refers to the root; getRoot() is the only accessor for it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton bottomButton;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final AppCompatImageButton downButton;

  @NonNull
  public final View externalBackground;

  @NonNull
  public final ConstraintLayout remoteLayout;

  @NonNull
  public final AppCompatButton reverseButton;

  @NonNull
  public final ConstraintLayout reverseLayout;

  @NonNull
  public final TextView reverseTextView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LottieAnimationView topLottieAnimationView;

  @NonNull
  public final AppCompatImageButton upButton;

  /**
   * Several parameters share a type (four ConstraintLayouts counting the root, three TextViews,
   * two AppCompatButtons, two AppCompatImageButtons), so reordering them here or in the call at
   * the end of bind would still compile yet bind the wrong views.
   */
  private ActivitySetLimitsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton bottomButton, @NonNull ConstraintLayout contentLayout,
      @NonNull TextView descriptionTextView, @NonNull AppCompatImageButton downButton,
      @NonNull View externalBackground, @NonNull ConstraintLayout remoteLayout,
      @NonNull AppCompatButton reverseButton, @NonNull ConstraintLayout reverseLayout,
      @NonNull TextView reverseTextView, @NonNull ScrollView scrollView,
      @NonNull TextView titleTextView, @NonNull Toolbar toolbar,
      @NonNull LottieAnimationView topLottieAnimationView, @NonNull AppCompatImageButton upButton) {
    this.rootView = rootView;
    this.bottomButton = bottomButton;
    this.contentLayout = contentLayout;
    this.descriptionTextView = descriptionTextView;
    this.downButton = downButton;
    this.externalBackground = externalBackground;
    this.remoteLayout = remoteLayout;
    this.reverseButton = reverseButton;
    this.reverseLayout = reverseLayout;
    this.reverseTextView = reverseTextView;
    this.scrollView = scrollView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
    this.topLottieAnimationView = topLottieAnimationView;
    this.upButton = upButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetLimitsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated without parent layout params and left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetLimitsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the layout root, which bind casts to ConstraintLayout;
    // a true flag would return the parent instead.
    View root = inflater.inflate(R.layout.activity_set_limits, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetLimitsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // id always holds the id last searched, so the failure path below reports whichever view broke
    // out first.
    missingId: {
      id = R.id.bottomButton;
      // Searches the root's descendants only and yields null on no match, which drives each break.
      AppCompatButton bottomButton = ViewBindings.findChildViewById(rootView, id);
      if (bottomButton == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.downButton;
      AppCompatImageButton downButton = ViewBindings.findChildViewById(rootView, id);
      if (downButton == null) {
        break missingId;
      }

      id = R.id.externalBackground;
      View externalBackground = ViewBindings.findChildViewById(rootView, id);
      if (externalBackground == null) {
        break missingId;
      }

      id = R.id.remoteLayout;
      ConstraintLayout remoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteLayout == null) {
        break missingId;
      }

      id = R.id.reverseButton;
      AppCompatButton reverseButton = ViewBindings.findChildViewById(rootView, id);
      if (reverseButton == null) {
        break missingId;
      }

      id = R.id.reverseLayout;
      ConstraintLayout reverseLayout = ViewBindings.findChildViewById(rootView, id);
      if (reverseLayout == null) {
        break missingId;
      }

      id = R.id.reverseTextView;
      TextView reverseTextView = ViewBindings.findChildViewById(rootView, id);
      if (reverseTextView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topLottieAnimationView;
      LottieAnimationView topLottieAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (topLottieAnimationView == null) {
        break missingId;
      }

      id = R.id.upButton;
      AppCompatImageButton upButton = ViewBindings.findChildViewById(rootView, id);
      if (upButton == null) {
        break missingId;
      }

      // The root is cast only here, after all fourteen lookups, so a root that is not a
      // ConstraintLayout throws ClassCastException rather than the missing-view error.
      return new ActivitySetLimitsBinding((ConstraintLayout) rootView, bottomButton, contentLayout,
          descriptionTextView, downButton, externalBackground, remoteLayout, reverseButton,
          reverseLayout, reverseTextView, scrollView, titleTextView, toolbar, topLottieAnimationView,
          upButton);
    }
    // Worked case: a layout without upButton clears the thirteen earlier checks, breaks with id =
    // R.id.upButton, and the message ends in id/upButton as returned by getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so inflate and other callers never receive a null binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
