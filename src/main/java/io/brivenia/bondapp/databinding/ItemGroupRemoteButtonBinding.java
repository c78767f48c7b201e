/*
 * Binds the item_group_remote_button layout, rooted in a ConstraintLayout, to an action text and a
 * RemoteControlButton. inflate builds the tree and hands its root to bind, which finds both
 * children by id and throws a NullPointerException naming the first one absent. Otherwise it
 * creates the instance through the private constructor, so neither field is ever null.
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

public final class ItemGroupRemoteButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionTextView;

  /**
   * The view with this id must be a RemoteControlButton; another type fails with
   * ClassCastException when bind assigns the lookup result.
   */
  @NonNull
  public final RemoteControlButton remoteControlButton;

  private ItemGroupRemoteButtonBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemGroupRemoteButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupRemoteButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; addView below does the attaching and requires
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_group_remote_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupRemoteButtonBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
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

      // Root must be a ConstraintLayout for this cast to succeed, even with both children present.
      return new ItemGroupRemoteButtonBinding((ConstraintLayout) rootView, actionTextView,
          remoteControlButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
