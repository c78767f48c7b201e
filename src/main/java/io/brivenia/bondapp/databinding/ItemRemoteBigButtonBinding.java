/*
 * Wraps the big remote button item, giving typed access to its action text view and
 * RemoteControlButton under a ConstraintLayout root. inflate creates the tree and calls bind,
 * which looks up both children by id and throws if either is absent.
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

public final class ItemRemoteBigButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  private ItemRemoteBigButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView actionTextView, @NonNull RemoteControlButton remoteControlButton) {
    this.rootView = rootView;
    this.actionTextView = actionTextView;
    this.remoteControlButton = remoteControlButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteBigButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteBigButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; the parent still supplies layout params,
    // and addView below attaches only on request.
    View root = inflater.inflate(R.layout.item_remote_big_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteBigButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // actionTextView is checked first, so if both views are missing the message names
    // actionTextView, not remoteControlButton.
    missingId: {
      id = R.id.actionTextView;
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

      id = R.id.remoteControlButton;
      RemoteControlButton remoteControlButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButton == null) {
        break missingId;
      }

      // ClassCastException results if the root of the inflated layout is not a ConstraintLayout.
      return new ItemRemoteBigButtonBinding((ConstraintLayout) rootView, actionTextView,
          remoteControlButton);
    }
    // id names the failed lookup; getResourceName converts it to package:id/name text for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
