/*
 * Gives typed access to the views of the activity_test_command layout, including a
 * RemoteControlButton, two AppCompatButtons and three TextViews. Both inflate overloads inflate
 * the layout and hand the root to bind, which can also be called directly on a root inflated
 * elsewhere. bind finds each child by ID in field-name order, casts the root to CoordinatorLayout,
 * and either returns a fully populated instance or throws when a required view is missing. The
 * resulting fields are final and never null.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;

public final class ActivityTestCommandBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same root here and as the public rootView argument, so
   * the two are always the same instance.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final TextView actionTextView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final TextView frequencyValueTextView;

  @NonNull
  public final AppCompatButton recordAgainButton;

  @NonNull
  public final RemoteControlButton remoteControlButton;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  @NonNull
  public final AppCompatButton yesButton;

  private ActivityTestCommandBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull TextView actionTextView, @NonNull AppBarLayout appBar,
      @NonNull TextView bodyTextView, @NonNull ImageView deviceImageView,
      @NonNull TextView frequencyValueTextView, @NonNull AppCompatButton recordAgainButton,
      @NonNull RemoteControlButton remoteControlButton, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull AppCompatButton yesButton) {
    this.rootView_ = rootView_;
    this.actionTextView = actionTextView;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
    this.frequencyValueTextView = frequencyValueTextView;
    this.recordAgainButton = recordAgainButton;
    this.remoteControlButton = remoteControlButton;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.yesButton = yesButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityTestCommandBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a root that will be set as content or added elsewhere. Without a
    // parent, the root's layout_ attributes produce no LayoutParams at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so root is the layout's root even when a parent is
    // given. The parent still supplies the LayoutParams type built from the root's layout_
    // attributes.
    View root = inflater.inflate(R.layout.activity_test_command, parent, false);
    if (attachToParent) {
      // Precondition: parent is non-null whenever attachToParent is true, otherwise this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestCommandBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Java keeps labels and variables in separate namespaces, so this label and the String local
    // below can share the name missingId.
    missingId: {
      id = R.id.actionTextView;
      // A view found under this ID but of another class fails the implicit cast on this assignment
      // with ClassCastException, before the null check runs.
      TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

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

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.frequencyValueTextView;
      TextView frequencyValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (frequencyValueTextView == null) {
        break missingId;
      }

      id = R.id.recordAgainButton;
      AppCompatButton recordAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (recordAgainButton == null) {
        break missingId;
      }

      id = R.id.remoteControlButton;
      RemoteControlButton remoteControlButton = ViewBindings.findChildViewById(rootView, id);
      if (remoteControlButton == null) {
        break missingId;
      }

      // The root itself is not searched by findChildViewById. It is cast directly, and a
      // non-CoordinatorLayout root throws ClassCastException at this point.
      CoordinatorLayout rootViewLayout = (CoordinatorLayout) rootView;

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

      id = R.id.yesButton;
      // yesButton is checked last, so its absence is reported only when every earlier view exists.
      AppCompatButton yesButton = ViewBindings.findChildViewById(rootView, id);
      if (yesButton == null) {
        break missingId;
      }

      // The first and ninth arguments are the same root object, one for getRoot and one for the
      // public rootView field.
      return new ActivityTestCommandBinding((CoordinatorLayout) rootView, actionTextView, appBar,
          bodyTextView, deviceImageView, frequencyValueTextView, recordAgainButton,
          remoteControlButton, rootViewLayout, scrollView, toolbar, toolbarLayout, yesButton);
    }
    // For example, a layout lacking actionTextView stops at the first lookup, and id still holds
    // R.id.actionTextView. getResourceName turns it into a package:type/entry string ending in
    // id/actionTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
