/*
 * Binds item_commands_state, a LinearLayout holding a SwitchCompat and a TextView. inflate passes
 * the new root to bind, which requires stateSwitch and then stateTextView. If either is absent, it
 * throws and names the first one missing. The fields are final, so a binding refers to one tree
 * for its whole life.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.item_commands_state.
 */
public final class ItemCommandsStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat stateSwitch;

  @NonNull
  public final TextView stateTextView;

  private ItemCommandsStateBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat stateSwitch, @NonNull TextView stateTextView) {
    this.rootView = rootView;
    this.stateSwitch = stateSwitch;
    this.stateTextView = stateTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommandsStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommandsStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the caller must pass a non-null parent, because addView is then
    // called on it directly.
    View root = inflater.inflate(R.layout.item_commands_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommandsStateBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // stateSwitch is checked before stateTextView, so a layout missing both reports stateSwitch.
      id = R.id.stateSwitch;
      SwitchCompat stateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (stateSwitch == null) {
        break missingId;
      }

      id = R.id.stateTextView;
      TextView stateTextView = ViewBindings.findChildViewById(rootView, id);
      if (stateTextView == null) {
        break missingId;
      }

      // Both views are confirmed non-null before the constructor runs, matching the @NonNull
      // fields.
      return new ItemCommandsStateBinding((LinearLayout) rootView, stateSwitch, stateTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
