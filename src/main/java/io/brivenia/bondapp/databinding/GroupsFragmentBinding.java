/*
 * Binds the groups_fragment layout, whose LinearLayout root holds a toolbar, a SwipeRefreshLayout
 * and a RecyclerView. It also holds views named for an empty state: a LinearLayout, title and
 * description TextViews and a learn-more button. inflate creates the tree and hands its root to
 * bind. bind resolves all seven children by id and returns a holder only when each is present.
 * Callers then work through the public fields, and the holder keeps that view tree alive while it
 * is referenced.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.groups_fragment.
 */
public final class GroupsFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyStateDescriptionTextView;

  /**
   * A LinearLayout here, while the scenes layout gives the same id a FrameLayout. Code shared by
   * both screens therefore cannot treat emptyStateLayout as one type.
   */
  @NonNull
  public final LinearLayout emptyStateLayout;

  @NonNull
  public final TextView emptyStateTitleTextView;

  @NonNull
  public final AppCompatButton learnMoreButton;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final Toolbar toolbar;

  private GroupsFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyStateDescriptionTextView, @NonNull LinearLayout emptyStateLayout,
      @NonNull TextView emptyStateTitleTextView, @NonNull AppCompatButton learnMoreButton,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.emptyStateDescriptionTextView = emptyStateDescriptionTextView;
    this.emptyStateLayout = emptyStateLayout;
    this.emptyStateTitleTextView = emptyStateTitleTextView;
    this.learnMoreButton = learnMoreButton;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns this layout's root, not parent.
    View root = inflater.inflate(R.layout.groups_fragment, parent, false);
    // Adding by hand only when asked. attachToParent true with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupsFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups run in the order listed, each setting id before it searches. The first one
    // that returns null breaks out with id naming it. For example, if learnMoreButton is missing,
    // recyclerView, refreshLayout and toolbar are never searched and the exception names
    // learnMoreButton.
    missingId: {
      id = R.id.emptyStateDescriptionTextView;
      TextView emptyStateDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.emptyStateLayout;
      LinearLayout emptyStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateLayout == null) {
        break missingId;
      }

      id = R.id.emptyStateTitleTextView;
      TextView emptyStateTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTitleTextView == null) {
        break missingId;
      }

      id = R.id.learnMoreButton;
      AppCompatButton learnMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (learnMoreButton == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Every child was found by this point. The cast throws ClassCastException if rootView is not
      // a LinearLayout.
      return new GroupsFragmentBinding((LinearLayout) rootView, emptyStateDescriptionTextView,
          emptyStateLayout, emptyStateTitleTextView, learnMoreButton, recyclerView, refreshLayout,
          toolbar);
    }
    // getResourceName gives the package:type/entry form of the absent id for the
    // NullPointerException message. Only the first missing view is reported, even when several are
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
