/*
 * Gives typed access to the views of the item_scene layout, so callers avoid repeated id lookups.
 * Both inflate overloads lead into bind, which also accepts a view that was inflated elsewhere.
 * bind finds seven required child views by id and throws a NullPointerException naming the first
 * one it cannot find. On success the private constructor sets every field once, and none of them
 * change afterwards.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.OnlineBadgeView;
import io.brivenia.bondapp.shared.views.RemoteControlButton;
import io.brivenia.bondapp.shared.views.StatusWarningBanner;

public final class ItemSceneBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot; bind gets it by casting the view it was handed.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final AppCompatTextView actorsNumberTextView;

  @NonNull
  public final OnlineBadgeView onlineBadgeView;

  @NonNull
  public final RemoteControlButton playButton;

  @NonNull
  public final ConstraintLayout sceneContentLayout;

  @NonNull
  public final AppCompatTextView sceneNameTextView;

  /**
   * A list nested inside the scene item; nothing in this class gives it an adapter or a layout
   * manager.
   */
  @NonNull
  public final RecyclerView schedulesRecyclerView;

  @NonNull
  public final StatusWarningBanner statusWarningBannerView;

  private ItemSceneBinding(@NonNull MaterialCardView rootView,
      @NonNull AppCompatTextView actorsNumberTextView, @NonNull OnlineBadgeView onlineBadgeView,
      @NonNull RemoteControlButton playButton, @NonNull ConstraintLayout sceneContentLayout,
      @NonNull AppCompatTextView sceneNameTextView, @NonNull RecyclerView schedulesRecyclerView,
      @NonNull StatusWarningBanner statusWarningBannerView) {
    this.rootView = rootView;
    this.actorsNumberTextView = actorsNumberTextView;
    this.onlineBadgeView = onlineBadgeView;
    this.playButton = playButton;
    this.sceneContentLayout = sceneContentLayout;
    this.sceneNameTextView = sceneNameTextView;
    this.schedulesRecyclerView = schedulesRecyclerView;
    this.statusWarningBannerView = statusWarningBannerView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSceneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent there is nothing to attach to, and the root's layout attributes are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which is
    // what bind expects; the parent still supplies layout parameters. A true attachToParent
    // requires a non-null parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.item_scene, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSceneBinding bind(@NonNull View rootView) {
    // Reports the id of the first required view that is missing.
    int id;
    // A failed lookup breaks out of this block, skips the return and reaches the throw below, with
    // id still holding the id that was just checked. The checks run in a fixed order, so if both
    // playButton and sceneNameTextView are absent, playButton is the one reported.
    missingId: {
      id = R.id.actorsNumberTextView;
      AppCompatTextView actorsNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (actorsNumberTextView == null) {
        break missingId;
      }

      id = R.id.onlineBadgeView;
      OnlineBadgeView onlineBadgeView = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadgeView == null) {
        break missingId;
      }

      id = R.id.playButton;
      RemoteControlButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.sceneContentLayout;
      ConstraintLayout sceneContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (sceneContentLayout == null) {
        break missingId;
      }

      id = R.id.sceneNameTextView;
      AppCompatTextView sceneNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (sceneNameTextView == null) {
        break missingId;
      }

      id = R.id.schedulesRecyclerView;
      RecyclerView schedulesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (schedulesRecyclerView == null) {
        break missingId;
      }

      id = R.id.statusWarningBannerView;
      StatusWarningBanner statusWarningBannerView = ViewBindings.findChildViewById(rootView, id);
      if (statusWarningBannerView == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a MaterialCardView, for example when it is a
      // child of the layout rather than its root.
      return new ItemSceneBinding((MaterialCardView) rootView, actorsNumberTextView,
          onlineBadgeView, playButton, sceneContentLayout, sceneNameTextView, schedulesRecyclerView,
          statusWarningBannerView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message ends
    // in something like id/playButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
