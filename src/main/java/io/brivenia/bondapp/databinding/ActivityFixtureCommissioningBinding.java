/*
 * Gives typed access to the fixture commissioning screen in activity_fixture_commissioning: app
 * bar, toolbar, scroll view, device image, title and timer texts, and a Lottie loading animation,
 * all under a CoordinatorLayout root. The inflate overloads create the view tree and hand the root
 * to bind. bind searches for each of the seven children by ID and either constructs a binding with
 * every reference set or throws for the first one it cannot find. The references are final, so
 * they cannot be swapped after construction.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_fixture_commissioning.
 */
public final class ActivityFixtureCommissioningBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView deviceImageView;

  /**
   * Typed as LottieAnimationView from the Lottie library. bind's lookup casts to this type, so a
   * plain view under the same ID fails with ClassCastException.
   */
  @NonNull
  public final LottieAnimationView loadingAnimationView;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * A TextView separate from titleTextView; bind resolves each by its own ID.
   */
  @NonNull
  public final TextView timerTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so only bind creates instances, after checking every view for null.
   */
  private ActivityFixtureCommissioningBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ImageView deviceImageView,
      @NonNull LottieAnimationView loadingAnimationView, @NonNull NestedScrollView scrollView,
      @NonNull TextView timerTextView, @NonNull TextView titleTextView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.deviceImageView = deviceImageView;
    this.loadingAnimationView = loadingAnimationView;
    this.scrollView = scrollView;
    this.timerTextView = timerTextView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFixtureCommissioningBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root gets no parent layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFixtureCommissioningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root here. The flag is honoured by the addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_fixture_commissioning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFixtureCommissioningBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup and read after the block, so a break reports the view that
    // was not found. For example, if appBar, deviceImageView and loadingAnimationView resolve but
    // scrollView does not, the exception names R.id.scrollView and the remaining three lookups
    // never run.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.loadingAnimationView;
      LottieAnimationView loadingAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimationView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.timerTextView;
      TextView timerTextView = ViewBindings.findChildViewById(rootView, id);
      if (timerTextView == null) {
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

      // Reached only when all seven views were found. The cast requires the inflated root to be a
      // CoordinatorLayout.
      return new ActivityFixtureCommissioningBinding((CoordinatorLayout) rootView, appBar,
          deviceImageView, loadingAnimationView, scrollView, timerTextView, titleTextView, toolbar);
    }
    // Looks up the resource name of the failing ID so the message identifies the view by name
    // instead of by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
