/*
 * Binds the item_remote_range_slider layout's views to typed fields: a vertical range slider, open
 * and close buttons, a background view behind the buttons, and label and value text views for the
 * upper and lower rails. The inflate methods inflate the layout and pass the root to bind. bind
 * looks up the eight children by id in a fixed order and returns a binding only when all eight are
 * found. Otherwise it throws, naming the first missing id. The fields are final and set once by
 * the private constructor.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;
import io.brivenia.bondapp.shared.views.VerticalRangeSlider;

public final class ItemRemoteRangeSliderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RemoteControlButton closeShadeButton;

  @NonNull
  public final TextView lowerRailTextView;

  @NonNull
  public final TextView lowerRailValueTextView;

  @NonNull
  public final RemoteControlButton openShadeButton;

  @NonNull
  public final VerticalRangeSlider rangeSlider;

  /**
   * Typed as plain View, so callers get only View methods on it without casting.
   */
  @NonNull
  public final View remoteButtonsBackground;

  @NonNull
  public final TextView upperRailTextView;

  @NonNull
  public final TextView upperRailValueTextView;

  private ItemRemoteRangeSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull RemoteControlButton closeShadeButton, @NonNull TextView lowerRailTextView,
      @NonNull TextView lowerRailValueTextView, @NonNull RemoteControlButton openShadeButton,
      @NonNull VerticalRangeSlider rangeSlider, @NonNull View remoteButtonsBackground,
      @NonNull TextView upperRailTextView, @NonNull TextView upperRailValueTextView) {
    this.rootView = rootView;
    this.closeShadeButton = closeShadeButton;
    this.lowerRailTextView = lowerRailTextView;
    this.lowerRailValueTextView = lowerRailValueTextView;
    this.openShadeButton = openShadeButton;
    this.rangeSlider = rangeSlider;
    this.remoteButtonsBackground = remoteButtonsBackground;
    this.upperRailTextView = upperRailTextView;
    this.upperRailValueTextView = upperRailValueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteRangeSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteRangeSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. The root is added with addView only
    // when attachToParent is true, and with a null parent that call throws NullPointerException.
    View root = inflater.inflate(R.layout.item_remote_range_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteRangeSliderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each of the eight lookups. Any null result breaks out with id naming
    // that view. For example, a layout lacking rangeSlider passes the first four checks and breaks
    // on the fifth.
    missingId: {
      id = R.id.closeShadeButton;
      RemoteControlButton closeShadeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeShadeButton == null) {
        break missingId;
      }

      id = R.id.lowerRailTextView;
      TextView lowerRailTextView = ViewBindings.findChildViewById(rootView, id);
      if (lowerRailTextView == null) {
        break missingId;
      }

      id = R.id.lowerRailValueTextView;
      TextView lowerRailValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (lowerRailValueTextView == null) {
        break missingId;
      }

      id = R.id.openShadeButton;
      RemoteControlButton openShadeButton = ViewBindings.findChildViewById(rootView, id);
      if (openShadeButton == null) {
        break missingId;
      }

      id = R.id.rangeSlider;
      VerticalRangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.remoteButtonsBackground;
      View remoteButtonsBackground = ViewBindings.findChildViewById(rootView, id);
      if (remoteButtonsBackground == null) {
        break missingId;
      }

      id = R.id.upperRailTextView;
      TextView upperRailTextView = ViewBindings.findChildViewById(rootView, id);
      if (upperRailTextView == null) {
        break missingId;
      }

      id = R.id.upperRailValueTextView;
      TextView upperRailValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (upperRailValueTextView == null) {
        break missingId;
      }

      // The constructor receives the eight children in the same order they were looked up. The
      // root is cast to ConstraintLayout without a check.
      return new ItemRemoteRangeSliderBinding((ConstraintLayout) rootView, closeShadeButton,
          lowerRailTextView, lowerRailValueTextView, openShadeButton, rangeSlider,
          remoteButtonsBackground, upperRailTextView, upperRailValueTextView);
    }
    // In the rangeSlider example, the message ends in id/rangeSlider.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
