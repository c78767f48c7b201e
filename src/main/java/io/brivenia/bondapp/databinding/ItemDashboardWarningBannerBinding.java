/*
 * Wraps the item_dashboard_warning_banner layout, a FrameLayout root holding one required
 * WarningBanner view, so callers can set up the banner through the warningBanner field. Both
 * inflate overloads go through bind. bind throws a NullPointerException naming the id if the
 * banner is absent, and otherwise casts the root to FrameLayout.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.WarningBanner;

public final class ItemDashboardWarningBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WarningBanner warningBanner;

  private ItemDashboardWarningBannerBinding(@NonNull FrameLayout rootView,
      @NonNull WarningBanner warningBanner) {
    this.rootView = rootView;
    this.warningBanner = warningBanner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDashboardWarningBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDashboardWarningBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated detached. When attachToParent is true, the root is added to
    // parent afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.item_dashboard_warning_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDashboardWarningBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.warningBanner;
      // Returns null rather than throwing when no descendant carries the id, and the check below
      // turns that null into the labelled break.
      WarningBanner warningBanner = ViewBindings.findChildViewById(rootView, id);
      if (warningBanner == null) {
        break missingId;
      }

      return new ItemDashboardWarningBannerBinding((FrameLayout) rootView, warningBanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
