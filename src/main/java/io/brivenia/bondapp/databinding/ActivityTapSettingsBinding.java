/*
 * Binds the views of the activity_tap_settings layout to typed final fields, so callers reach them
 * without their own findViewById calls. Callers either use an inflate overload, which always ends
 * in bind, or pass an already inflated root straight to bind. bind looks up each required child by
 * ID and casts the root to CoordinatorLayout. It builds the object only when every lookup
 * succeeds; the first failed lookup ends binding with an exception. Every field is set once in the
 * private constructor and never changes after that.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityTapSettingsBinding implements ViewBinding {
  /**
   * Backs getRoot. bind passes the same object here and to the public rootView field, so both
   * always refer to the root that was bound.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final Toolbar fixedToolbar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling it.
   */
  private ActivityTapSettingsBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull ImageView bannerImageView,
      @NonNull AppCompatButton continueButton, @NonNull Toolbar fixedToolbar,
      @NonNull RecyclerView recyclerView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull TextView subtitleTextView,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bannerImageView = bannerImageView;
    this.continueButton = continueButton;
    this.fixedToolbar = fixedToolbar;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.subtitleTextView = subtitleTextView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityTapSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no LayoutParams from the root's layout_ attributes, so
    // the caller supplies them when adding the root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTapSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can turn the root's layout_ attributes into
    // LayoutParams. Attaching is left to the next step, so that inflate returns the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.activity_tap_settings, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTapSettingsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Every failed lookup breaks out of this labeled block straight to the throw below, with id
    // still holding the ID that failed. Reaching the return means all lookups succeeded.
    missingId: {
      id = R.id.appBar;
      // findChildViewById searches the root's descendants, not the root itself. The result is cast
      // to the local's declared type, so a view of another class under this ID throws
      // ClassCastException rather than reaching the null check.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bannerImageView;
      ImageView bannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.fixedToolbar;
      Toolbar fixedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (fixedToolbar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Lookups run in field-name order, and the root cast sits at rootView's place in that order.
      // A root that is not a CoordinatorLayout therefore fails here only after appBar through
      // recyclerView were found.
      CoordinatorLayout rootViewLayout = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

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

      return new ActivityTapSettingsBinding((CoordinatorLayout) rootView, appBar, bannerImageView,
          continueButton, fixedToolbar, recyclerView, rootViewLayout, scrollView, subtitleTextView,
          toolbar, toolbarLayout);
    }
    // id is the last ID tried, which is the missing one. For example, if bannerImageView is
    // absent, getResourceName returns the full package:type/entry name ending in
    // id/bannerImageView, and the message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
