/*
 * Exposes the action text view and RemoteControlButton of the remote button item layout under a
 * ConstraintLayout root. inflate creates the tree and hands it to bind, which resolves both
 * children by id and throws if either is missing, so the returned binding never carries a null
 * view.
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

public final class ItemRemoteButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  private ItemRemoteButtonBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemRemoteButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is left unattached, and the inflater has no parent from which to
    // build its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is optional and done here rather than by the inflater; attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.item_remote_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup so the exception below names whichever view was not found
    // first, with actionTextView taking precedence.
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

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemRemoteButtonBinding((ConstraintLayout) rootView, actionTextView,
          remoteControlButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
