/*
 * Binds the views of the activity_bridge_device_test_remote_panel layout to typed fields: a list,
 * a scroll view, body text and two buttons. inflate creates the tree and calls bind. bind finds
 * each of nine children by id under the root, stopping at the first one that is missing. On
 * success it builds the binding through the private constructor, and on failure it throws with
 * that child's resource name.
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

public final class ActivityBridgeDeviceTestRemotePanelBinding implements ViewBinding {
  /**
   * getRoot hands this out; bind sets it to the same CoordinatorLayout as the public rootView
   * field.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * testOtherRemoteButton and useThisRemoteButton are separate ids of the same type, and bind
   * requires both before a binding is built.
   */
  @NonNull
  public final AppCompatButton testOtherRemoteButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  @NonNull
  public final AppCompatButton useThisRemoteButton;

  /**
   * Private so that bind is the only way in. The parameters follow alphabetical field order after
   * the root, and bind's call has to match that order exactly.
   */
  private ActivityBridgeDeviceTestRemotePanelBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull ImageView deviceImageView, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull AppCompatButton testOtherRemoteButton, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull AppCompatButton useThisRemoteButton) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.deviceImageView = deviceImageView;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.testOtherRemoteButton = testOtherRemoteButton;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.useThisRemoteButton = useThisRemoteButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityBridgeDeviceTestRemotePanelBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and stays detached until the
    // caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBridgeDeviceTestRemotePanelBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed regardless of attachToParent, so the inflater returns the new root and not
    // the parent. The parent only informs layout params.
    View root = inflater.inflate(R.layout.activity_bridge_device_test_remote_panel, parent, false);
    // A null parent with attachToParent true fails at addView, so callers must supply one in that
    // case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBridgeDeviceTestRemotePanelBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its id for the error message.
    int id;
    // Lookups run in alphabetical order of id name, and id tracks the current one. If only
    // useThisRemoteButton is absent, all eight earlier lookups run before the break, and the
    // message names useThisRemoteButton.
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

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Cast after four lookups: a root that is not a CoordinatorLayout gets past those and then
      // throws ClassCastException here.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.testOtherRemoteButton;
      AppCompatButton testOtherRemoteButton = ViewBindings.findChildViewById(rootView, id);
      if (testOtherRemoteButton == null) {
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

      id = R.id.useThisRemoteButton;
      AppCompatButton useThisRemoteButton = ViewBindings.findChildViewById(rootView, id);
      if (useThisRemoteButton == null) {
        break missingId;
      }

      return new ActivityBridgeDeviceTestRemotePanelBinding((CoordinatorLayout) rootView, appBar,
          bodyTextView, deviceImageView, recyclerView, root, scrollView, testOtherRemoteButton,
          toolbar, toolbarLayout, useThisRemoteButton);
    }
    // getResourceName converts the failing id into package:type/name text for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
