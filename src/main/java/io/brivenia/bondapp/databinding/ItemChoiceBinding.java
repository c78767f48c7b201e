/*
 * Exposes the item_choice layout's ChipGroup and title TextView as fields of a LinearLayout-rooted
 * binding. Inflating always ends in bind, which finds chipGroup first and titleTextView second. It
 * throws a NullPointerException naming whichever of the two is absent first.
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

import com.google.android.material.chip.ChipGroup;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.item_choice.
 */
public final class ItemChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final TextView titleTextView;

  private ItemChoiceBinding(@NonNull LinearLayout rootView, @NonNull ChipGroup chipGroup,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.chipGroup = chipGroup;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_choice, parent, false);
    // Attaching happens only after inflation with attachToRoot false, so a caller passing true
    // must also pass a non-null parent. Either way, the returned binding wraps the row root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChoiceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Reaching this line means both lookups succeeded. The cast requires the layout root to be a
      // LinearLayout; any other root type throws ClassCastException here rather than the
      // missing-view error.
      return new ItemChoiceBinding((LinearLayout) rootView, chipGroup, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
