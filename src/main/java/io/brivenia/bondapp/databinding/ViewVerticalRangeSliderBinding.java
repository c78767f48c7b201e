/*
 * Binds a vertical range slider layout whose FrameLayout root holds a CustomRangeSlider. bind
 * casts the root before looking up the slider, so a root of any other type fails before the search
 * begins.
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
import io.brivenia.bondapp.shared.views.CustomRangeSlider;

public final class ViewVerticalRangeSliderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same object as rootView; it is the cast root, not a separately found child.
   */
  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final CustomRangeSlider rangeSlider;

  private ViewVerticalRangeSliderBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout frameLayout, @NonNull CustomRangeSlider rangeSlider) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.rangeSlider = rangeSlider;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVerticalRangeSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is optional, but a true attachToParent with a null parent fails at addView. Without
   * attaching, the caller must add getRoot to a container itself.
   */
  @NonNull
  public static ViewVerticalRangeSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_vertical_range_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVerticalRangeSliderBinding bind(@NonNull View rootView) {
    FrameLayout frameLayout = (FrameLayout) rootView;

    // A missing child breaks out with its id for the error message.
    int id;
    missingId: {
      // Only one child is required. If the slider id is not found beneath the root, id names that
      // view in the exception.
      id = R.id.rangeSlider;
      CustomRangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      return new ViewVerticalRangeSliderBinding((FrameLayout) rootView, frameLayout, rangeSlider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
