/*
 * Binds the status_warning_banner_view layout, a FrameLayout that is itself the banner container
 * and holds one AppCompatTextView for the warning text. inflate builds the layout and delegates to
 * bind. bind requires the text view by id, and reuses the root for the layout field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * A view binding for {@link android.widget.FrameLayout}.
 */
public final class StatusWarningBannerViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Always the same object as rootView, because bind fills it with the cast root instead of
   * searching for a child.
   */
  @NonNull
  public final FrameLayout warningBannerLayout;

  @NonNull
  public final AppCompatTextView warningBannerTextView;

  private StatusWarningBannerViewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout warningBannerLayout,
      @NonNull AppCompatTextView warningBannerTextView) {
    this.rootView = rootView;
    this.warningBannerLayout = warningBannerLayout;
    this.warningBannerTextView = warningBannerTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusWarningBannerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatusWarningBannerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.status_warning_banner_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatusWarningBannerViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Because the root is cast rather than searched, this field can never be reported missing.
      // id stays unassigned until the text view step sets it, and that step is the only way to
      // reach the throw.
      FrameLayout warningBannerLayout = (FrameLayout) rootView;

      id = R.id.warningBannerTextView;
      AppCompatTextView warningBannerTextView = ViewBindings.findChildViewById(rootView, id);
      if (warningBannerTextView == null) {
        break missingId;
      }

      return new StatusWarningBannerViewBinding((FrameLayout) rootView, warningBannerLayout,
          warningBannerTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
