/*
 * Binds the device search layout, exposing a help button, a location button, a permission
 * TextView, two LinearLayouts with ids listLayout and permissionLayout, a RecyclerView, a
 * SwipeRefreshLayout and a toolbar. Both inflate overloads end in bind, which looks up the eight
 * ids beneath a LinearLayout root in alphabetical order and either builds the binding or throws
 * NullPointerException naming the first missing id.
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
 * Typed handles to the views of R.layout.activity_looking_for_device.
 */
public final class ActivityLookingForDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton helpButton;

  /**
   * One of two LinearLayout fields; bind finds each by its own id and does not relate them to each
   * other or to the root.
   */
  @NonNull
  public final LinearLayout listLayout;

  @NonNull
  public final AppCompatButton locationButton;

  @NonNull
  public final LinearLayout permissionLayout;

  @NonNull
  public final TextView permissionText;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Its id is refreshLayout, as in the backup-file list binding.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, once all eight views are in hand.
   */
  private ActivityLookingForDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton helpButton, @NonNull LinearLayout listLayout,
      @NonNull AppCompatButton locationButton, @NonNull LinearLayout permissionLayout,
      @NonNull TextView permissionText, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.helpButton = helpButton;
    this.listLayout = listLayout;
    this.locationButton = locationButton;
    this.permissionLayout = permissionLayout;
    this.permissionText = permissionText;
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
  public static ActivityLookingForDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLookingForDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value as the layout root; parent, if any,
    // only determines LayoutParams.
    View root = inflater.inflate(R.layout.activity_looking_for_device, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; the view is added before bind
      // runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLookingForDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block of eight ordered lookups, each breaking out with id set to the failed one; a
    // layout lacking permissionText and toolbar reports permissionText, since it is searched
    // earlier.
    missingId: {
      id = R.id.helpButton;
      AppCompatButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.listLayout;
      LinearLayout listLayout = ViewBindings.findChildViewById(rootView, id);
      if (listLayout == null) {
        break missingId;
      }

      id = R.id.locationButton;
      AppCompatButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = R.id.permissionLayout;
      LinearLayout permissionLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionLayout == null) {
        break missingId;
      }

      id = R.id.permissionText;
      TextView permissionText = ViewBindings.findChildViewById(rootView, id);
      if (permissionText == null) {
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

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ActivityLookingForDeviceBinding((LinearLayout) rootView, helpButton, listLayout,
          locationButton, permissionLayout, permissionText, recyclerView, refreshLayout, toolbar);
    }
    // getResourceName renders the id as package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
