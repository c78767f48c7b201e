/*
 * Gives typed access to the views of the activity_widget_controls layout, whose root is a
 * LinearLayout. inflate loads that layout and hands its root to bind, which resolves four child
 * ids plus the toolbar and builds the instance. If an id is not found, bind throws a
 * NullPointerException naming the first one missing. The root appears twice, privately as
 * rootView_, which getRoot returns, and publicly as rootView, and both hold the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityWidgetControlsBinding implements ViewBinding {
  /**
   * Backs getRoot and holds the same LinearLayout as the public rootView field; the two names
   * differ only by the trailing underscore.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final LinearLayout chooseCommandsContainer;

  @NonNull
  public final LinearLayout noCommandsContainer;

  @NonNull
  public final ImageView noCommandsImageView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Set by bind from a cast of the root view itself, not from an id lookup, so it is the same
   * object getRoot returns.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityWidgetControlsBinding(@NonNull LinearLayout rootView_,
      @NonNull LinearLayout chooseCommandsContainer, @NonNull LinearLayout noCommandsContainer,
      @NonNull ImageView noCommandsImageView, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout rootView, @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.chooseCommandsContainer = chooseCommandsContainer;
    this.noCommandsContainer = noCommandsContainer;
    this.noCommandsImageView = noCommandsImageView;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityWidgetControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWidgetControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can build matching layout params; when attachToParent
    // is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_widget_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWidgetControlsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.chooseCommandsContainer;
      LinearLayout chooseCommandsContainer = ViewBindings.findChildViewById(rootView, id);
      if (chooseCommandsContainer == null) {
        break missingId;
      }

      id = R.id.noCommandsContainer;
      LinearLayout noCommandsContainer = ViewBindings.findChildViewById(rootView, id);
      if (noCommandsContainer == null) {
        break missingId;
      }

      id = R.id.noCommandsImageView;
      ImageView noCommandsImageView = ViewBindings.findChildViewById(rootView, id);
      if (noCommandsImageView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root fills rootView directly and so can never be missing; this cast runs before the
      // toolbar lookup, so a root that is not a LinearLayout throws ClassCastException even when
      // the toolbar is absent.
      LinearLayout rootView1 = (LinearLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast again for rootView_, so the first and sixth arguments are the same
      // object.
      return new ActivityWidgetControlsBinding((LinearLayout) rootView, chooseCommandsContainer,
          noCommandsContainer, noCommandsImageView, recyclerView, rootView1, toolbar);
    }
    // Reached only through a break, with id holding the lookup that failed; its resource name goes
    // into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
