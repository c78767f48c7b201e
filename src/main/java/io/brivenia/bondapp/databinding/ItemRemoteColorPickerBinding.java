/*
 * Binds the item_remote_color_picker layout's views to typed fields: a shade view, a ColorWheel,
 * the layout holding the wheel, a RecyclerView for presets and a progress bar. The inflate methods
 * inflate the layout and hand the root to bind. bind looks up the five children by id in the order
 * shown and returns a binding only when all five are present. If any is absent it throws, naming
 * the first one it could not find. The fields are final and fixed at construction.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.antonpopoff.colorwheel.ColorWheel;

import io.brivenia.bondapp.R;

public final class ItemRemoteColorPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View colorPickerShade;

  @NonNull
  public final ColorWheel colorPickerView;

  @NonNull
  public final ConstraintLayout colorPickerWheel;

  @NonNull
  public final RecyclerView presetsRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  private ItemRemoteColorPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull View colorPickerShade, @NonNull ColorWheel colorPickerView,
      @NonNull ConstraintLayout colorPickerWheel, @NonNull RecyclerView presetsRecyclerView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.colorPickerShade = colorPickerShade;
    this.colorPickerView = colorPickerView;
    this.colorPickerWheel = colorPickerWheel;
    this.presetsRecyclerView = presetsRecyclerView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the inflater only uses the parent for layout params. Whether
    // the root is added to the parent is decided by attachToParent just below.
    View root = inflater.inflate(R.layout.item_remote_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteColorPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the listed order, and id is overwritten before each one. If both
    // presetsRecyclerView and progressBar are absent, the loop breaks at presetsRecyclerView and
    // that id reaches the error path.
    missingId: {
      id = R.id.colorPickerShade;
      View colorPickerShade = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerShade == null) {
        break missingId;
      }

      id = R.id.colorPickerView;
      ColorWheel colorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerView == null) {
        break missingId;
      }

      id = R.id.colorPickerWheel;
      ConstraintLayout colorPickerWheel = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerWheel == null) {
        break missingId;
      }

      id = R.id.presetsRecyclerView;
      RecyclerView presetsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (presetsRecyclerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new ItemRemoteColorPickerBinding((ConstraintLayout) rootView, colorPickerShade,
          colorPickerView, colorPickerWheel, presetsRecyclerView, progressBar);
    }
    // Builds the error from the resource name of the id held at the break, not from the raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
