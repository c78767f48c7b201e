/*
 * Gives callers typed references to the views of the activity_learn_new_remote layout, whose root
 * is a CoordinatorLayout. inflate builds the tree and passes its root to bind. bind resolves eight
 * child ids, also casts the root itself for the public rootView field, and only then calls the
 * private constructor.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemotePowerButtonView;

public final class ActivityLearnNewRemoteBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final RemotePowerButtonView remotePowerButtonView;

  /**
   * Not looked up by id: bind fills it by casting the root, so it is the same object that getRoot
   * returns through rootView_.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  private ActivityLearnNewRemoteBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull AppCompatButton cancelButton, @NonNull TextView progressTextView,
      @NonNull RemotePowerButtonView remotePowerButtonView, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.cancelButton = cancelButton;
    this.progressTextView = progressTextView;
    this.remotePowerButtonView = remotePowerButtonView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityLearnNewRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without layout params from its layout_ attributes until the
    // caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLearnNewRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the new root even when a parent is given.
    // Inflating with attachToRoot true would return the parent, and bind would search the wrong
    // tree.
    View root = inflater.inflate(R.layout.activity_learn_new_remote, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLearnNewRemoteBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // The ids are tried in the order appBar, bodyTextView, cancelButton, progressTextView,
    // remotePowerButtonView, scrollView, toolbar, toolbarLayout, and the first absent one leaves
    // id pointing at it.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.remotePowerButtonView;
      // The result is cast to RemotePowerButtonView on assignment, so a view of another class
      // under this id throws ClassCastException.
      RemotePowerButtonView remotePowerButtonView = ViewBindings.findChildViewById(rootView, id);
      if (remotePowerButtonView == null) {
        break missingId;
      }

      // This cast sits between the lookups, so a root that is not a CoordinatorLayout throws
      // ClassCastException here once remotePowerButtonView is found. A layout with such a root
      // that also lacks toolbar never gets the missing-view message.
      CoordinatorLayout rootView0 = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      return new ActivityLearnNewRemoteBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          cancelButton, progressTextView, remotePowerButtonView, rootView0, scrollView, toolbar,
          toolbarLayout);
    }
    // For example, a missing appBar gives "Missing required view with ID:
    // io.brivenia.bondapp:id/appBar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
