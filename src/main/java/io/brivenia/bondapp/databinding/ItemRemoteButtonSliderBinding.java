/*
 * Binds the item_remote_button_slider layout's views to typed fields: a control button and its
 * container, a seek bar and its container, and title, state and value text views. Both inflate
 * methods inflate the layout and then call bind. Callers that already hold an inflated root can
 * call bind directly. bind looks up each child by id in a fixed order and returns a binding only
 * when every one is found. Otherwise it throws, naming the first id that was missing. The fields
 * are final and are set once in the private constructor.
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
import io.brivenia.bondapp.shared.views.RemoteControlButton;

public final class ItemRemoteButtonSliderBinding implements ViewBinding {
  /**
   * Kept private and read through getRoot, whose return type narrows ViewBinding's View to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  @NonNull
  public final ConstraintLayout remoteControlButtonContainer;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final ConstraintLayout seekBarContainer;

  @NonNull
  public final TextView stateTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView valueTextView;

  private ItemRemoteButtonSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull RemoteControlButton remoteControlButton,
      @NonNull ConstraintLayout remoteControlButtonContainer, @NonNull AppCompatSeekBar seekBar,
      @NonNull ConstraintLayout seekBarContainer, @NonNull TextView stateTextView,
      @NonNull TextView titleTextView, @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.remoteControlButton = remoteControlButton;
    this.remoteControlButtonContainer = remoteControlButtonContainer;
    this.seekBar = seekBar;
    this.seekBarContainer = seekBarContainer;
    this.stateTextView = stateTextView;
    this.titleTextView = titleTextView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteButtonSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteButtonSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done below with addView, so a true attachToParent with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.item_remote_button_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteButtonSliderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of the labeled block to a single error path. Because id still
    // holds the last id tried, the exception names the first missing view in lookup order. For
    // example, if seekBar and stateTextView are both absent, only seekBar is reported.
    missingId: {
      id = R.id.remoteControlButton;
      RemoteControlButton remoteControlButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButton == null) {
        break missingId;
      }

      id = R.id.remoteControlButtonContainer;
      ConstraintLayout remoteControlButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButtonContainer == null) {
        break missingId;
      }

      id = R.id.seekBar;
      AppCompatSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seekBarContainer;
      ConstraintLayout seekBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (seekBarContainer == null) {
        break missingId;
      }

      id = R.id.stateTextView;
      TextView stateTextView = ViewBindings.findChildViewById(rootView, id);
      if (stateTextView == null) {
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

      return new ItemRemoteButtonSliderBinding((ConstraintLayout) rootView, remoteControlButton,
          remoteControlButtonContainer, seekBar, seekBarContainer, stateTextView, titleTextView,
          valueTextView);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message ends
    // in id/seekBar when the seek bar is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
