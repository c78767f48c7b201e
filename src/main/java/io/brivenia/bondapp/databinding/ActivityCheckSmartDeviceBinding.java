/*
 * Holds typed references to the views of the check-smart-device layout, which sits in a
 * CoordinatorLayout with a collapsing app bar and two card groups. The inflate overloads inflate
 * the layout resource and pass the root to bind. bind looks up each required child by id, in the
 * written order, and stops at the first one missing with a NullPointerException that names its
 * resource. The root CoordinatorLayout is stored twice: privately for getRoot and publicly as
 * coordinatorLayout. No field can be null once an instance exists, because the constructor is
 * private and reached only after every lookup succeeds.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityCheckSmartDeviceBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView bannerImageView;

  /**
   * The root view itself, cast rather than found by id, so it never appears in a missing-view
   * error.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  /**
   * The card and its image and text views are each found independently by id anywhere below the
   * root. bind does not check how they are nested.
   */
  @NonNull
  public final CardView noCardView;

  @NonNull
  public final AppCompatImageView noImageView;

  @NonNull
  public final AppCompatTextView noTextView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * The yes group is looked up the same way as the no group, and bind requires each of its three
   * views.
   */
  @NonNull
  public final CardView yesCardView;

  @NonNull
  public final AppCompatImageView yesImageView;

  @NonNull
  public final AppCompatTextView yesTextView;

  private ActivityCheckSmartDeviceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ImageView bannerImageView,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull CardView noCardView,
      @NonNull AppCompatImageView noImageView, @NonNull AppCompatTextView noTextView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull CardView yesCardView,
      @NonNull AppCompatImageView yesImageView, @NonNull AppCompatTextView yesTextView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bannerImageView = bannerImageView;
    this.coordinatorLayout = coordinatorLayout;
    this.noCardView = noCardView;
    this.noImageView = noImageView;
    this.noTextView = noTextView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.yesCardView = yesCardView;
    this.yesImageView = yesImageView;
    this.yesTextView = yesTextView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckSmartDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCheckSmartDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that only the explicit addView below attaches the root. Passing
    // attachToParent as true with a null parent would reach that call with nothing to add to.
    View root = inflater.inflate(R.layout.activity_check_smart_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCheckSmartDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Any break leaves this block with id set to the failed lookup, skipping the return below.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bannerImageView;
      ImageView bannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      // Runs after appBar and bannerImageView are found. If either of those is absent, the
      // missing-view error wins over a cast failure.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.noCardView;
      CardView noCardView = ViewBindings.findChildViewById(rootView, id);
      if (noCardView == null) {
        break missingId;
      }

      id = R.id.noImageView;
      AppCompatImageView noImageView = ViewBindings.findChildViewById(rootView, id);
      if (noImageView == null) {
        break missingId;
      }

      id = R.id.noTextView;
      AppCompatTextView noTextView = ViewBindings.findChildViewById(rootView, id);
      if (noTextView == null) {
        break missingId;
      }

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

      id = R.id.yesCardView;
      CardView yesCardView = ViewBindings.findChildViewById(rootView, id);
      if (yesCardView == null) {
        break missingId;
      }

      id = R.id.yesImageView;
      AppCompatImageView yesImageView = ViewBindings.findChildViewById(rootView, id);
      if (yesImageView == null) {
        break missingId;
      }

      id = R.id.yesTextView;
      AppCompatTextView yesTextView = ViewBindings.findChildViewById(rootView, id);
      if (yesTextView == null) {
        break missingId;
      }

      // Only reached when all eleven lookups succeeded, so each constructor argument is non-null.
      return new ActivityCheckSmartDeviceBinding((CoordinatorLayout) rootView, appBar,
          bannerImageView, coordinatorLayout, noCardView, noImageView, noTextView, scrollView,
          toolbar, toolbarLayout, yesCardView, yesImageView, yesTextView);
    }
    // getResourceName gives package:id/entry. If appBar is present but bannerImageView is not, id
    // holds R.id.bannerImageView, and the message ends in :id/bannerImageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
