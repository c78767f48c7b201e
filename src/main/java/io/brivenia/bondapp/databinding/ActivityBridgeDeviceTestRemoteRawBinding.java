/*
 * Inflates or adopts the view tree of R.layout.activity_bridge_device_test_remote_raw and keeps
 * typed references to its CoordinatorLayout root and eleven views: an app bar with a
 * CollapsingToolbarLayout and Toolbar, a NestedScrollView, a RecyclerView, an ImageView, a
 * TextView, and a bottom LinearLayout with two AppCompatButtons. The layout root carries its own
 * id, so the root is held twice: as the private rootView_ returned by getRoot() and as the public
 * rootView field. Both inflate overloads end in bind, the only caller of the private constructor,
 * so an instance exists only after every view is found.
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

/**
 * Typed handles to the views of R.layout.activity_bridge_device_test_remote_raw.
 */
public final class ActivityBridgeDeviceTestRemoteRawBinding implements ViewBinding {
  /**
   * Named with a trailing underscore because rootView is already taken by the public field for the
   * root's id; it still holds the root that getRoot() returns.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final LinearLayout bottomButtonsLayout;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final AppCompatButton doneButton;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Same object as getRoot(): the layout root carries this id.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final AppCompatButton secondaryBottomButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  private ActivityBridgeDeviceTestRemoteRawBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull LinearLayout bottomButtonsLayout, @NonNull ImageView deviceImageView,
      @NonNull AppCompatButton doneButton, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
      @NonNull AppCompatButton secondaryBottomButton, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.bottomButtonsLayout = bottomButtonsLayout;
    this.deviceImageView = deviceImageView;
    this.doneButton = doneButton;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.secondaryBottomButton = secondaryBottomButton;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityBridgeDeviceTestRemoteRawBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no container layout params and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBridgeDeviceTestRemoteRawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only provides layout params for the root, and the addView
    // below does the attaching. attachToParent true with a null parent therefore fails at addView.
    View root = inflater.inflate(R.layout.activity_bridge_device_test_remote_raw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBridgeDeviceTestRemoteRawBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before it searches, so a break carries the id of the first view not
    // found. The order is alphabetical by field name: if recyclerView is present but scrollView is
    // absent, R.id.scrollView is reported.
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

      id = R.id.bottomButtonsLayout;
      LinearLayout bottomButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomButtonsLayout == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.doneButton;
      AppCompatButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is taken by a cast instead of a lookup because findChildViewById searches only
      // below the root and would never match the root's own id. This step cannot fail with a
      // missing id, only with ClassCastException for a non-CoordinatorLayout root.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.secondaryBottomButton;
      AppCompatButton secondaryBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryBottomButton == null) {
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

      // The same root object is passed twice, once for getRoot() and once as rootLayout for the
      // public rootView field.
      return new ActivityBridgeDeviceTestRemoteRawBinding((CoordinatorLayout) rootView, appBar,
          bodyTextView, bottomButtonsLayout, deviceImageView, doneButton, recyclerView, rootLayout,
          scrollView, secondaryBottomButton, toolbar, toolbarLayout);
    }
    // getResourceName gives the package:type/name string; only the first missing id appears, even
    // if several views are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
