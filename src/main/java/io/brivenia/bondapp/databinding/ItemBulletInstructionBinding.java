/*
 * Binds the item_bullet_instruction layout, a LinearLayout root holding two TextViews, one for an
 * instruction and one for a step number. inflate builds the tree and passes its root to bind. bind
 * finds both text views by id and returns a holder with both set or throws naming the first absent
 * id. The holder keeps no other state, so callers supply both texts after binding.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.item_bullet_instruction.
 */
public final class ItemBulletInstructionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView instructionTextView;

  @NonNull
  public final TextView stepNumberTextView;

  private ItemBulletInstructionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView instructionTextView, @NonNull TextView stepNumberTextView) {
    this.rootView = rootView;
    this.instructionTextView = instructionTextView;
    this.stepNumberTextView = stepNumberTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBulletInstructionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false), giving a detached root with no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBulletInstructionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is this layout's root. A given parent supplies
    // only layout params here.
    View root = inflater.inflate(R.layout.item_bullet_instruction, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBulletInstructionBinding bind(@NonNull View rootView) {
    int id;
    // instructionTextView is searched first, so if both are absent the exception names it and
    // stepNumberTextView is never looked up.
    missingId: {
      id = R.id.instructionTextView;
      TextView instructionTextView = ViewBindings.findChildViewById(rootView, id);
      if (instructionTextView == null) {
        break missingId;
      }

      id = R.id.stepNumberTextView;
      TextView stepNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (stepNumberTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemBulletInstructionBinding((LinearLayout) rootView, instructionTextView,
          stepNumberTextView);
    }
    // Converts the failing id to its resource name so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
