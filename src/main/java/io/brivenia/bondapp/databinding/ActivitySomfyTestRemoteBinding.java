/*
 * Gives typed access to the views of a CoordinatorLayout-rooted screen with a collapsing app bar,
 * a RecyclerView, a NestedScrollView and two buttons. inflate builds the tree, then bind checks
 * nine children by id before calling the private constructor. If a child is absent, bind throws
 * with that id's resource name. The root is stored twice, as the private root returned by getRoot
 * and as the public rootView field, and both point at the same view.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivitySomfyTestRemoteBinding implements ViewBinding {
  /**
   * Backs getRoot; it is the same object as the public rootView field.
   */
  @NonNull
  private final CoordinatorLayout root;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final AppCompatButton backToPair;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton done;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * backToPair and done are adjacent AppCompatButton parameters, so swapping their arguments in
   * bind would compile and bind each button to the other's field.
   */
  private ActivitySomfyTestRemoteBinding(@NonNull CoordinatorLayout root,
      @NonNull AppBarLayout appBar, @NonNull AppCompatButton backToPair,
      @NonNull TextView bodyTextView, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton done, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootView2, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.root = root;
    this.appBar = appBar;
    this.backToPair = backToPair;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
    this.done = done;
    this.recyclerView = recyclerView;
    this.rootView = rootView2;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivitySomfyTestRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySomfyTestRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; attaching is done by addView below, only when asked, and
    // it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_somfy_test_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySomfyTestRemoteBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its id.
    int id;
    // id is reassigned before every lookup, so when a lookup returns null and breaks, the throw
    // below reports that exact id. The check order is appBar, backToPair, bodyTextView,
    // deviceImageView, done, recyclerView, scrollView, toolbar, toolbarLayout.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.backToPair;
      AppCompatButton backToPair = ViewBindings.findChildViewById(rootView, id);
      if (backToPair == null) {
        break missingId;
      }

      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.done;
      AppCompatButton done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // The generic lookup casts at this assignment, so a non-RecyclerView carrying this id throws
      // ClassCastException rather than returning null.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is taken directly rather than looked up. A root that is not a CoordinatorLayout
      // fails here with ClassCastException, after the six lookups above.
      CoordinatorLayout rootView2 = (CoordinatorLayout) rootView;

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

      // Both root and rootView2 come from the same rootView, so getRoot() == rootView holds for
      // every binding this class creates.
      return new ActivitySomfyTestRemoteBinding((CoordinatorLayout) rootView, appBar, backToPair,
          bodyTextView, deviceImageView, done, recyclerView, rootView2, scrollView, toolbar,
          toolbarLayout);
    }
    // Example: with the done button missing, id is R.id.done and the message ends with
    // io.brivenia.bondapp:id/done.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
