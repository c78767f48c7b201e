/*
 * Binds the settings_with_badge layout, a FrameLayout root holding one NotificationBadge, which is
 * exposed as upgradeBadge. inflate creates the layout and passes its root to bind, and bind
 * requires the badge to be found by id before it constructs the binding.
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
import io.brivenia.bondapp.shared.views.NotificationBadge;

/**
 * A view binding for {@link android.widget.FrameLayout}.
 */
public final class SettingsWithBadgeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NotificationBadge upgradeBadge;

  private SettingsWithBadgeBinding(@NonNull FrameLayout rootView,
      @NonNull NotificationBadge upgradeBadge) {
    this.rootView = rootView;
    this.upgradeBadge = upgradeBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsWithBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsWithBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached by hand, so the binding's root is this FrameLayout even when
    // attachToParent is true. In that case parent must be non-null.
    View root = inflater.inflate(R.layout.settings_with_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsWithBadgeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.upgradeBadge;
      NotificationBadge upgradeBadge = ViewBindings.findChildViewById(rootView, id);
      if (upgradeBadge == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout. A root of another type throws
      // ClassCastException here, after the badge lookup has succeeded.
      return new SettingsWithBadgeBinding((FrameLayout) rootView, upgradeBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
