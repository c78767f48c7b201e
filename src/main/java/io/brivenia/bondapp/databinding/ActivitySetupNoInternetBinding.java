/*
 * Inflates the no-internet setup layout and hands its root to bind, which looks up each required
 * child by id and stores it in a public final field for typed access. bind can also be called
 * alone on a view tree inflated elsewhere. If a required id is absent, bind throws
 * NullPointerException naming that id, so an instance never holds a null field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivitySetupNoInternetBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. The trailing underscore keeps it apart from
   * the public rootView field, which here refers to the same CoordinatorLayout object.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final ConstraintLayout errorConstraintLayout;

  @NonNull
  public final ImageView errorImage;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Not found by an id lookup: bind sets it to the root view cast to CoordinatorLayout, so it and
   * getRoot() return the same object.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  @NonNull
  public final AppCompatButton tryAgainButton;

  @NonNull
  public final AppCompatButton useWifiButton;

  /**
   * Private, so instances come only from bind, after every view has been checked for null.
   */
  private ActivitySetupNoInternetBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull ImageView deviceImageView, @NonNull ConstraintLayout errorConstraintLayout,
      @NonNull ImageView errorImage, @NonNull ProgressBar progressBar,
      @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull TextView titleTextView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull AppCompatButton tryAgainButton,
      @NonNull AppCompatButton useWifiButton) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
    this.errorConstraintLayout = errorConstraintLayout;
    this.errorImage = errorImage;
    this.progressBar = progressBar;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.tryAgainButton = tryAgainButton;
    this.useWifiButton = useWifiButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivitySetupNoInternetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container and is not attached, which
    // suits a caller that passes getRoot() to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupNoInternetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout attributes resolve against it, while attaching is
    // always false here and is left to the addView below. A true attachToParent with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_setup_no_internet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupNoInternetBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labelled block: each failed lookup breaks out to the code after it, and id still holds the
    // id being looked up. Lookups run in the listed order and stop at the first missing one, so
    // only one id is reported even when several are absent.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.errorConstraintLayout;
      ConstraintLayout errorConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorConstraintLayout == null) {
        break missingId;
      }

      id = R.id.errorImage;
      ImageView errorImage = ViewBindings.findChildViewById(rootView, id);
      if (errorImage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root must itself be a CoordinatorLayout. This cast records no id, so a root of another
      // type fails with ClassCastException instead of the missing-view message.
      CoordinatorLayout rootView2 = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.toolbarLayout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      id = R.id.tryAgainButton;
      AppCompatButton tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      id = R.id.useWifiButton;
      AppCompatButton useWifiButton = ViewBindings.findChildViewById(rootView, id);
      if (useWifiButton == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null. The root is cast again here for
      // rootView_, the same object already held in rootView2.
      return new ActivitySetupNoInternetBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          deviceImageView, errorConstraintLayout, errorImage, progressBar, rootView2, scrollView,
          titleTextView, toolbar, toolbarLayout, tryAgainButton, useWifiButton);
    }
    // Reached only through a break. getResourceName turns the recorded int id into its full
    // "package:type/entry" name; for example, a missing progressBar gives a message ending in
    // id/progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
