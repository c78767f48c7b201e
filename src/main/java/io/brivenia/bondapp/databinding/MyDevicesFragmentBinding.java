/*
 * Binds my_devices_fragment, a LinearLayout holding a Toolbar, a HomeNavigationTitleView, a
 * SwipeRefreshLayout, a RecyclerView, a FrameLayout for the empty state and a BottomActionBanner.
 * Callers get a binding only after bind has found all six views; a missing one raises
 * NullPointerException naming it. inflate and bind share the same checks, so a binding from either
 * path has every field set.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.BottomActionBanner;
import io.brivenia.bondapp.shared.views.HomeNavigationTitleView;

/**
 * Typed handles to the views of R.layout.my_devices_fragment.
 */
public final class MyDevicesFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout; bind casts the inflated root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomActionBanner bottomBannerView;

  /**
   * emptyStateLayout and recyclerView are separate required views, so both must be present in the
   * layout for bind to succeed.
   */
  @NonNull
  public final FrameLayout emptyStateLayout;

  @NonNull
  public final HomeNavigationTitleView homeTitleView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final Toolbar toolbar;

  private MyDevicesFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull BottomActionBanner bottomBannerView, @NonNull FrameLayout emptyStateLayout,
      @NonNull HomeNavigationTitleView homeTitleView, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bottomBannerView = bottomBannerView;
    this.emptyStateLayout = emptyStateLayout;
    this.homeTitleView = homeTitleView;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyDevicesFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyDevicesFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the screen root so that bind can cast it. With
    // attachToParent true, a non-null parent is required for addView.
    View root = inflater.inflate(R.layout.my_devices_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyDevicesFragmentBinding bind(@NonNull View rootView) {
    // Six lookups run in the order bottomBannerView, emptyStateLayout, homeTitleView,
    // recyclerView, refreshLayout, toolbar. id is updated before each one, so the throw names the
    // first absent view; for example, it names toolbar when only toolbar is missing.
    int id;
    missingId: {
      id = R.id.bottomBannerView;
      BottomActionBanner bottomBannerView = ViewBindings.findChildViewById(rootView, id);
      if (bottomBannerView == null) {
        break missingId;
      }

      id = R.id.emptyStateLayout;
      FrameLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.homeTitleView;
      HomeNavigationTitleView homeTitleView = ViewBindings.findChildViewById(rootView, id);
      if (homeTitleView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast fails with ClassCastException, not the missing-view message, if the layout root
      // is not a LinearLayout.
      return new MyDevicesFragmentBinding((LinearLayout) rootView, bottomBannerView,
          emptyStateLayout, homeTitleView, recyclerView, refreshLayout, toolbar);
    }
    // Reached only after a break. The resource name is the readable "package:id/name" form of id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
