/*
 * Binds the arc slider remote button item, whose fields cover a RemoteControlButton, a SeekArc,
 * state and value text views, and the ConstraintLayout root itself. inflate builds the tree and
 * calls bind, which takes parentView straight from the root without a lookup. It then resolves the
 * four children by id in order, throwing NullPointerException for the first one missing, so a
 * successful bind yields a binding whose fields are all non-null.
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

public final class ItemRemoteButtonArcSliderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, so getRoot and parentView return one view.
   */
  @NonNull
  public final ConstraintLayout parentView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  @NonNull
  public final SeekArc seekArc;

  @NonNull
  public final TextView stateTextView;

  @NonNull
  public final TextView valueTextView;

  private ItemRemoteButtonArcSliderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout parentView, @NonNull RemoteControlButton remoteControlButton,
      @NonNull SeekArc seekArc, @NonNull TextView stateTextView, @NonNull TextView valueTextView) {
    this.rootView = rootView;
    this.parentView = parentView;
    this.remoteControlButton = remoteControlButton;
    this.seekArc = seekArc;
    this.stateTextView = stateTextView;
    this.valueTextView = valueTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteButtonArcSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteButtonArcSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only; attaching is left to the addView call, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_remote_button_arc_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteButtonArcSliderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // parentView is the root itself, so it needs no id check; this cast throws
      // ClassCastException before any lookup if the root is not a ConstraintLayout.
      ConstraintLayout parentView = (ConstraintLayout) rootView;

      // Lookups run in the order remoteControlButton, seekArc, stateTextView, valueTextView; with
      // seekArc absent, id is R.id.seekArc when the block ends.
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

      id = R.id.stateTextView;
      TextView stateTextView = ViewBindings.findChildViewById(rootView, id);
      if (stateTextView == null) {
        break missingId;
      }

      id = R.id.valueTextView;
      TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
      if (valueTextView == null) {
        break missingId;
      }

      return new ItemRemoteButtonArcSliderBinding((ConstraintLayout) rootView, parentView,
          remoteControlButton, seekArc, stateTextView, valueTextView);
    }
    // getResourceName turns the stored id into text like io.brivenia.bondapp:id/seekArc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
