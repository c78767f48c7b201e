/*
 * Binds the item_selectable_button layout, a ConstraintLayout with an action label, a
 * clear-command image and a RemoteControlButton. Callers go through inflate, or pass an existing
 * view to bind. bind requires all three children and throws a NullPointerException naming the
 * first one missing. No listeners or state are attached here; the binding only holds references.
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

public final class ItemSelectableButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionTextView;

  /**
   * A plain ImageView; nothing in this class attaches a click listener or sets its visibility.
   */
  @NonNull
  public final ImageView clearCommandImageView;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  private ItemSelectableButtonBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemSelectableButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectableButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root for bind. If attachToParent is true, parent
    // must be non-null, or addView fails.
    View root = inflater.inflate(R.layout.item_selectable_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectableButtonBinding bind(@NonNull View rootView) {
    // Reports the id of the first required view that is missing.
    int id;
    // Lookups run in the order action text, clear image, button. A layout missing only the button
    // reports remoteControlButton, and one missing all three reports actionTextView.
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

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemSelectableButtonBinding((ConstraintLayout) rootView, actionTextView,
          clearCommandImageView, remoteControlButton);
    }
    // The id here is the one assigned just before the failed lookup, expanded into its full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
