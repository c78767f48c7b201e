/*
 * Binds the item_remote_momentary_button layout's action text view and momentary button to typed
 * fields. The inflate methods inflate the layout and then call bind. bind looks up the text view
 * first and the button second, and it throws naming the first of them that is missing.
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
import io.brivenia.bondapp.shared.views.RemoteControlMomentaryButton;

public final class ItemRemoteMomentaryButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final RemoteControlMomentaryButton remoteMomentaryButton;

  private ItemRemoteMomentaryButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView actionTextView,
      @NonNull RemoteControlMomentaryButton remoteMomentaryButton) {
    this.rootView = rootView;
    this.actionTextView = actionTextView;
    this.remoteMomentaryButton = remoteMomentaryButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRemoteMomentaryButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRemoteMomentaryButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_remote_momentary_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRemoteMomentaryButtonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If both views are absent, the break happens at actionTextView, so that is the id reported.
    // The button is not looked up at all.
    missingId: {
      id = R.id.actionTextView;
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

      id = R.id.remoteMomentaryButton;
      RemoteControlMomentaryButton remoteMomentaryButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteMomentaryButton == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type fails this cast with
      // ClassCastException.
      return new ItemRemoteMomentaryButtonBinding((ConstraintLayout) rootView, actionTextView,
          remoteMomentaryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
