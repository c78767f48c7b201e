/*
 * Exposes the action label, clear-command image and RemoteControlButton of the recordable button
 * item, which has a ConstraintLayout root. Either inflate overload builds the tree and calls bind,
 * which finds the three children by id in a fixed order. It throws NullPointerException naming the
 * first one absent, so a successful bind guarantees all three fields are non-null.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;

public final class ItemRecordableButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final ImageView clearCommandImageView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  private ItemRecordableButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView actionTextView, @NonNull ImageView clearCommandImageView,
      @NonNull RemoteControlButton remoteControlButton) {
    this.rootView = rootView;
    this.actionTextView = actionTextView;
    this.clearCommandImageView = clearCommandImageView;
    this.remoteControlButton = remoteControlButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordableButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordableButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately below, so the root gets the parent's layout params even when it
    // is not attached.
    View root = inflater.inflate(R.layout.item_recordable_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordableButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order is actionTextView, clearCommandImageView, remoteControlButton; if only the
    // image view is missing, id is R.id.clearCommandImageView when the block is left.
    missingId: {
      id = R.id.actionTextView;
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

      id = R.id.clearCommandImageView;
      ImageView clearCommandImageView = ViewBindings.findChildViewById(rootView, id);
      if (clearCommandImageView == null) {
        break missingId;
      }

      id = R.id.remoteControlButton;
      RemoteControlButton remoteControlButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButton == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the layout root is a ConstraintLayout.
      return new ItemRecordableButtonBinding((ConstraintLayout) rootView, actionTextView,
          clearCommandImageView, remoteControlButton);
    }
    // The full resource name, for example io.brivenia.bondapp:id/remoteControlButton, makes the
    // failing view identifiable in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
