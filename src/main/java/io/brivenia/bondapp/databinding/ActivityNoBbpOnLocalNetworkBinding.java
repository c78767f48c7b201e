/*
 * Exposes the five named children of the activity_no_bbp_on_local_network layout, whose root is a
 * CoordinatorLayout, as non-null final fields. Construction goes only through bind, which is
 * reached from either inflate overload or called directly on an already inflated root. bind checks
 * appBar, scrollView, toolbar, tryAgainButton and useWifiButton in that order and throws on the
 * first one missing, so a returned binding always has every field set.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
 * Typed handles to the views of R.layout.activity_no_bbp_on_local_network.
 */
public final class ActivityNoBbpOnLocalNetworkBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout, which also fixes the return type of getRoot. A root of any other
   * class fails the cast in bind.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatButton tryAgainButton;

  @NonNull
  public final AppCompatButton useWifiButton;

  private ActivityNoBbpOnLocalNetworkBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull AppCompatButton tryAgainButton, @NonNull AppCompatButton useWifiButton) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.tryAgainButton = tryAgainButton;
    this.useWifiButton = useWifiButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoBbpOnLocalNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the caller must add the returned root to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNoBbpOnLocalNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_no_bbp_on_local_network, parent, false);
    // addView runs before bind, so bind sees the root already inside parent. The lookups search
    // only beneath the root, so they are unaffected.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNoBbpOnLocalNetworkBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block replaces nested ifs. Every failed check jumps past the return to the
    // shared throw below, with id still set to the lookup that failed.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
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

      id = R.id.tryAgainButton;
      AppCompatButton tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      // This is the last lookup. If only this button is absent, the four earlier views are found
      // and then discarded when the exception is thrown.
      id = R.id.useWifiButton;
      AppCompatButton useWifiButton = ViewBindings.findChildViewById(rootView, id);
      if (useWifiButton == null) {
        break missingId;
      }

      return new ActivityNoBbpOnLocalNetworkBinding((CoordinatorLayout) rootView, appBar,
          scrollView, toolbar, tryAgainButton, useWifiButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
