/*
 * Holds typed references to the views of the item_remote_shade_slider layout so callers skip their
 * own lookups. Both inflate overloads create the view tree and pass its root to bind, which
 * resolves all nine child views by ID and builds an instance only when every one is found; bind
 * also works on a tree inflated elsewhere. After construction the fields and getRoot return the
 * references captured then, and nothing is looked up again.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;
import io.brivenia.bondapp.shared.views.VerticalSeekBar;
import io.brivenia.bondapp.shared.views.VerticalSeekBarWrapper;

/**
 * Every field is final and set once by the private constructor, so a binding stays tied to the
 * single view tree it was built from.
 */
public final class ItemRemoteShadeSliderBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which narrows the return type from View to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RemoteControlButton closeShadeButton;

  @NonNull
  public final View currentPositionView;

  @NonNull
  public final TextView labelTextView;

  @NonNull
  public final RemoteControlButton openShadeButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final VerticalSeekBar seekBar;

  @NonNull
  public final VerticalSeekBarWrapper seekBarWrapper;

  @NonNull
  public final TextView sliderValueTextView;

  @NonNull
  public final ConstraintLayout sliderView;

  private ItemRemoteShadeSliderBinding(@NonNull LinearLayout rootView,
      @NonNull RemoteControlButton closeShadeButton, @NonNull View currentPositionView,
      @NonNull TextView labelTextView, @NonNull RemoteControlButton openShadeButton,
      @NonNull RecyclerView recyclerView, @NonNull VerticalSeekBar seekBar,
      @NonNull VerticalSeekBarWrapper seekBarWrapper, @NonNull TextView sliderValueTextView,
      @NonNull ConstraintLayout sliderView) {
    this.rootView = rootView;
    this.closeShadeButton = closeShadeButton;
    this.currentPositionView = currentPositionView;
    this.labelTextView = labelTextView;
    this.openShadeButton = openShadeButton;
    this.recyclerView = recyclerView;
    this.seekBar = seekBar;
    this.seekBarWrapper = seekBarWrapper;
    this.sliderValueTextView = sliderValueTextView;
    this.sliderView = sliderView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteShadeSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteShadeSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while attachToRoot is false lets the inflater derive the root's layout params
    // from parent but leaves the adding to the step below; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.item_remote_shade_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteShadeSliderBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its ID.
    int id;
    missingId: {
      // id is reassigned before each lookup, in field order, so at any break it holds the view
      // that was not found. If closeShadeButton is found but currentPositionView is not, id equals
      // R.id.currentPositionView when control leaves the block.
      id = R.id.closeShadeButton;
      RemoteControlButton closeShadeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeShadeButton == null) {
        break missingId;
      }

      id = R.id.currentPositionView;
      View currentPositionView = ViewBindings.findChildViewById(rootView, id);
      if (currentPositionView == null) {
        break missingId;
      }

      id = R.id.labelTextView;
      TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      id = R.id.openShadeButton;
      RemoteControlButton openShadeButton = ViewBindings.findChildViewById(rootView, id);
      if (openShadeButton == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      VerticalSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seekBarWrapper;
      VerticalSeekBarWrapper seekBarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (seekBarWrapper == null) {
        break missingId;
      }

      id = R.id.sliderValueTextView;
      TextView sliderValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (sliderValueTextView == null) {
        break missingId;
      }

      id = R.id.sliderView;
      ConstraintLayout sliderView = ViewBindings.findChildViewById(rootView, id);
      if (sliderView == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here even after all children were found.
      return new ItemRemoteShadeSliderBinding((LinearLayout) rootView, closeShadeButton,
          currentPositionView, labelTextView, openShadeButton, recyclerView, seekBar,
          seekBarWrapper, sliderValueTextView, sliderView);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
