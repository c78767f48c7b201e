/*
 * Binds the sidekick-details empty layout, which holds a body text and an icon image. inflate
 * builds the tree and optionally adds it to a parent, then bind resolves both children by ID below
 * the root and returns them with it; a missing child ends bind with an exception naming that
 * child.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.part_sidekick_details_empty.
 */
public final class PartSidekickDetailsEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyStateBodyTextView;

  @NonNull
  public final ImageView emptyTextIconImageView;

  private PartSidekickDetailsEmptyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyStateBodyTextView, @NonNull ImageView emptyTextIconImageView) {
    this.rootView = rootView;
    this.emptyStateBodyTextView = emptyStateBodyTextView;
    this.emptyTextIconImageView = emptyTextIconImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartSidekickDetailsEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes get no layout params, since the inflater has no
    // container to build them from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartSidekickDetailsEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.part_sidekick_details_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartSidekickDetailsEmptyBinding bind(@NonNull View rootView) {
    int id;
    // The body text is looked up before the icon; id holds the ID of the last lookup, which after
    // a break is the one that came back null.
    missingId: {
      id = R.id.emptyStateBodyTextView;
      TextView emptyStateBodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateBodyTextView == null) {
        break missingId;
      }

      id = R.id.emptyTextIconImageView;
      ImageView emptyTextIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (emptyTextIconImageView == null) {
        break missingId;
      }

      // getRoot returns this root typed as LinearLayout, so the layout's top view must be one or
      // this cast throws.
      return new PartSidekickDetailsEmptyBinding((LinearLayout) rootView, emptyStateBodyTextView,
          emptyTextIconImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
