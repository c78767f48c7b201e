/*
 * Binds the views of one layout to typed final fields, so callers reach them without looking each
 * one up again. Both inflate overloads end in bind, and a caller may also pass an already inflated
 * root to bind directly. bind looks up fifteen descendants by id in a fixed order and throws at
 * the first one that is absent, so a returned binding has every field non-null. The root must be a
 * CoordinatorLayout, and getRoot returns it.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.brivenia.bondapp.R;

public final class ActivityGraberDiscoveryBinding implements ViewBinding {
  /**
   * Holds the root that getRoot returns; bind passes this same object to the public rootView field
   * as well, so both names refer to one view.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final ImageView emptyStateIconImageView;

  @NonNull
  public final TextView emptyStateLabel;

  @NonNull
  public final LinearLayout emptyStateView;

  @NonNull
  public final View gradientOverlayView;

  @NonNull
  public final FrameLayout listContainer;

  @NonNull
  public final CircularProgressIndicator loadingSpinner;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final AppCompatButton retryButton;

  /**
   * Filled from a cast of the root, not from an id lookup, so it is the outermost view and not one
   * of its children.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private, so an instance can only come from bind, which has already checked every lookup for
   * null; the constructor itself checks nothing.
   */
  private ActivityGraberDiscoveryBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull LinearLayout contentContainer,
      @NonNull AppCompatButton continueButton, @NonNull ImageView deviceImageView,
      @NonNull ImageView emptyStateIconImageView, @NonNull TextView emptyStateLabel,
      @NonNull LinearLayout emptyStateView, @NonNull View gradientOverlayView,
      @NonNull FrameLayout listContainer, @NonNull CircularProgressIndicator loadingSpinner,
      @NonNull RecyclerView recyclerView, @NonNull AppCompatButton retryButton,
      @NonNull CoordinatorLayout rootView, @NonNull TextView subtitleTextView,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.contentContainer = contentContainer;
    this.continueButton = continueButton;
    this.deviceImageView = deviceImageView;
    this.emptyStateIconImageView = emptyStateIconImageView;
    this.emptyStateLabel = emptyStateLabel;
    this.emptyStateView = emptyStateView;
    this.gradientOverlayView = gradientOverlayView;
    this.listContainer = listContainer;
    this.loadingSpinner = loadingSpinner;
    this.recyclerView = recyclerView;
    this.retryButton = retryButton;
    this.rootView = rootView;
    this.subtitleTextView = subtitleTextView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and stays
   * detached until the caller adds getRoot() somewhere.
   */
  @NonNull
  public static ActivityGraberDiscoveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGraberDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build the root's layout parameters from it, but
    // attaching is always false here. With true, the inflater would return the parent instead of
    // the layout's own top view, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.activity_graber_discovery, parent, false);
    // If attachToParent is true and parent is null, addView is called on null and throws
    // NullPointerException before any binding exists.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing view throws after root has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Each lookup searches below rootView, while the root itself is cast rather than looked up, so a
   * root of another type throws ClassCastException.
   */
  @NonNull
  public static ActivityGraberDiscoveryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is reassigned before every lookup, so at the break it still holds the id that came back
    // null. For example, if appBar through subtitleTextView are all found but toolbar is not, id
    // equals the toolbar id when control reaches the throw.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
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

      id = R.id.emptyStateIconImageView;
      ImageView emptyStateIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateIconImageView == null) {
        break missingId;
      }

      id = R.id.emptyStateLabel;
      TextView emptyStateLabel = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLabel == null) {
        break missingId;
      }

      id = R.id.emptyStateView;
      LinearLayout emptyStateView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateView == null) {
        break missingId;
      }

      id = R.id.gradientOverlayView;
      View gradientOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (gradientOverlayView == null) {
        break missingId;
      }

      id = R.id.listContainer;
      FrameLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      CircularProgressIndicator loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.retryButton;
      AppCompatButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is not a CoordinatorLayout fails here only
      // after the first twelve lookups have succeeded.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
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

      // Reached only when all fifteen lookups returned non-null views; the second cast of rootView
      // yields the same object as rootLayout.
      return new ActivityGraberDiscoveryBinding((CoordinatorLayout) rootView, appBar,
          contentContainer, continueButton, deviceImageView, emptyStateIconImageView,
          emptyStateLabel, emptyStateView, gradientOverlayView, listContainer, loadingSpinner,
          recyclerView, retryButton, rootLayout, subtitleTextView, toolbar, toolbarLayout);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the missing view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
