/*
 * Wraps the item_remote_tilt_arc_slider layout, holding its button, SeekArc and value text view
 * beside a ConstraintLayout root. Inflation hands the new tree to bind, which checks the three IDs
 * in turn and builds the binding only if all resolve; otherwise it throws with the missing view's
 * resource name.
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
import io.brivenia.bondapp.shared.views.SeekArc;

public final class ItemRemoteTiltArcSliderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  @NonNull
  public final SeekArc seekArc;

  @NonNull
  public final TextView valueTextView;

  private ItemRemoteTiltArcSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull RemoteControlButton remoteControlButton, @NonNull SeekArc seekArc,
      @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.remoteControlButton = remoteControlButton;
    this.seekArc = seekArc;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteTiltArcSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteTiltArcSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout params during inflation; the tree joins it only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_remote_tilt_arc_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteTiltArcSliderBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its ID.
    int id;
    missingId: {
      // Checked in the order remoteControlButton, seekArc, valueTextView, so if two are missing
      // the one reported is the earlier in this order.
      id = R.id.remoteControlButton;
      RemoteControlButton remoteControlButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButton == null) {
        break missingId;
      }

      id = R.id.seekArc;
      SeekArc seekArc = ViewBindings.findChildViewById(rootView, id);
      if (seekArc == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new ItemRemoteTiltArcSliderBinding((ConstraintLayout) rootView, remoteControlButton,
          seekArc, valueTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
