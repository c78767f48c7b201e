/*
 * Binds the item_bluelight layout, a LinearLayout root with an ImageView, an AppCompatSeekBar and
 * a TextView named for bluelight. inflate builds the tree and passes the root to bind. bind
 * resolves the three children by id in a fixed order and returns a holder with all of them or
 * throws naming the first absent one. Nothing here sets the seek bar's range, progress or
 * listener, so callers must set those themselves.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.item_bluelight.
 */
public final class ItemBluelightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bluelightImageView;

  @NonNull
  public final AppCompatSeekBar bluelightSeekBar;

  @NonNull
  public final TextView bluelightTextView;

  private ItemBluelightBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bluelightImageView, @NonNull AppCompatSeekBar bluelightSeekBar,
      @NonNull TextView bluelightTextView) {
    this.rootView = rootView;
    this.bluelightImageView = bluelightImageView;
    this.bluelightSeekBar = bluelightSeekBar;
    this.bluelightTextView = bluelightTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBluelightBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), giving a detached root with no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBluelightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is this layout's root even when parent is
    // given.
    View root = inflater.inflate(R.layout.item_bluelight, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBluelightBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run image, seek bar, then text, each storing its id first. If the seek bar is
    // missing, the text view is never searched and the exception names bluelightSeekBar.
    missingId: {
      id = R.id.bluelightImageView;
      ImageView bluelightImageView = ViewBindings.findChildViewById(rootView, id);
      if (bluelightImageView == null) {
        break missingId;
      }

      id = R.id.bluelightSeekBar;
      AppCompatSeekBar bluelightSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (bluelightSeekBar == null) {
        break missingId;
      }

      id = R.id.bluelightTextView;
      TextView bluelightTextView = ViewBindings.findChildViewById(rootView, id);
      if (bluelightTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemBluelightBinding((LinearLayout) rootView, bluelightImageView, bluelightSeekBar,
          bluelightTextView);
    }
    // Converts the absent id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
