/*
 * Binds the item_remote_color_temperature_slider layout's views to typed fields: a color
 * temperature thumb view, a seek bar, and title and value text views. The inflate methods inflate
 * the layout and then call bind. bind looks up the four children by id in a fixed order and
 * returns a binding only when all four are found. Otherwise it throws a NullPointerException
 * naming the first missing id.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteColorTemperatureThumb;

public final class ItemRemoteColorTemperatureSliderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RemoteColorTemperatureThumb remoteColorTemperatureThumb;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView valueTextView;

  private ItemRemoteColorTemperatureSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull RemoteColorTemperatureThumb remoteColorTemperatureThumb,
      @NonNull AppCompatSeekBar seekBar, @NonNull TextView titleTextView,
      @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.remoteColorTemperatureThumb = remoteColorTemperatureThumb;
    this.seekBar = seekBar;
    this.titleTextView = titleTextView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteColorTemperatureSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the returned root has no parent-derived layout params and is
    // attached nowhere. The caller must add it to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteColorTemperatureSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_remote_color_temperature_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteColorTemperatureSliderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives all four null checks one shared exit. A break skips the constructor
    // and reaches the exception code with id set to the view that failed.
    missingId: {
      id = R.id.remoteColorTemperatureThumb;
      RemoteColorTemperatureThumb remoteColorTemperatureThumb = ViewBindings.findChildViewById(rootView, id);
      if (remoteColorTemperatureThumb == null) {
        break missingId;
      }

      id = R.id.seekBar;
      AppCompatSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout unchecked, so binding a root of another type throws
      // ClassCastException after all four lookups succeed.
      return new ItemRemoteColorTemperatureSliderBinding((ConstraintLayout) rootView,
          remoteColorTemperatureThumb, seekBar, titleTextView, valueTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
