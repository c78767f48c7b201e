/*
 * Binds the item_brightness layout, a LinearLayout root with an AppCompatSeekBar and two
 * ImageViews named for low and high brightness. inflate builds the tree and passes the root to
 * bind. bind looks up the seek bar and both images by id and returns a holder only when all three
 * exist. The seek bar's range, progress and listener are not set here, so callers must configure
 * it after binding.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.item_brightness.
 */
public final class ItemBrightnessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSeekBar brightnessSeekBar;

  @NonNull
  public final ImageView highBrightnessImageView;

  @NonNull
  public final ImageView lowBrightnessImageView;

  private ItemBrightnessBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatSeekBar brightnessSeekBar, @NonNull ImageView highBrightnessImageView,
      @NonNull ImageView lowBrightnessImageView) {
    this.rootView = rootView;
    this.brightnessSeekBar = brightnessSeekBar;
    this.highBrightnessImageView = highBrightnessImageView;
    this.lowBrightnessImageView = lowBrightnessImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBrightnessBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBrightnessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the inflater returns this layout's root rather than
    // parent.
    View root = inflater.inflate(R.layout.item_brightness, parent, false);
    // Adds the root by hand only when asked; parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBrightnessBinding bind(@NonNull View rootView) {
    int id;
    // The seek bar is checked first, then the high and the low image. If both images are missing,
    // the exception names highBrightnessImageView because the search stops there.
    missingId: {
      id = R.id.brightnessSeekBar;
      AppCompatSeekBar brightnessSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSeekBar == null) {
        break missingId;
      }

      id = R.id.highBrightnessImageView;
      ImageView highBrightnessImageView = ViewBindings.findChildViewById(rootView, id);
      if (highBrightnessImageView == null) {
        break missingId;
      }

      id = R.id.lowBrightnessImageView;
      ImageView lowBrightnessImageView = ViewBindings.findChildViewById(rootView, id);
      if (lowBrightnessImageView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemBrightnessBinding((LinearLayout) rootView, brightnessSeekBar,
          highBrightnessImageView, lowBrightnessImageView);
    }
    // Resolves the absent id to its package:type/entry name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
