/*
 * Holds typed references to the views of the change-network screen layout so callers don't repeat
 * id lookups. Both inflate overloads inflate the layout resource and pass the result to bind. bind
 * resolves each required child by id, in the order written, and builds the object through the
 * private constructor. It fails with a NullPointerException that names the first child it cannot
 * find. The root LinearLayout is kept twice: in the private root field that getRoot returns, and
 * in the public rootView field.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityChangeNetworkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final TextView connectedSSIDTextView;

  @NonNull
  public final ImageView connectedWifiSignalImageView;

  @NonNull
  public final TextView connectionStatusTextView;

  @NonNull
  public final ConstraintLayout currentNetworkContainer;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Not looked up by id, so it can never be the view a failed bind reports. It is simply the root
   * cast to LinearLayout.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityChangeNetworkBinding(@NonNull LinearLayout root,
      @NonNull TextView connectedSSIDTextView, @NonNull ImageView connectedWifiSignalImageView,
      @NonNull TextView connectionStatusTextView,
      @NonNull ConstraintLayout currentNetworkContainer, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout rootView, @NonNull ScrollView scrollView, @NonNull Toolbar toolbar) {
    this.root = root;
    this.connectedSSIDTextView = connectedSSIDTextView;
    this.connectedWifiSignalImageView = connectedWifiSignalImageView;
    this.connectionStatusTextView = connectionStatusTextView;
    this.currentNetworkContainer = currentNetworkContainer;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityChangeNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container and is
    // attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangeNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here even when attachToParent is true. The parent, when given,
    // still supplies layout params, and the explicit addView below does the attaching. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_change_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a view tree inflated elsewhere. rootView must be a LinearLayout, because the
   * casts below do not check its type before converting it.
   */
  @NonNull
  public static ActivityChangeNetworkBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // A break out of this labeled block skips the return and falls through to the throw, with id
    // still holding the lookup that failed.
    missingId: {
      id = R.id.connectedSSIDTextView;
      TextView connectedSSIDTextView = ViewBindings.findChildViewById(rootView, id);
      if (connectedSSIDTextView == null) {
        break missingId;
      }

      id = R.id.connectedWifiSignalImageView;
      ImageView connectedWifiSignalImageView = ViewBindings.findChildViewById(rootView, id);
      if (connectedWifiSignalImageView == null) {
        break missingId;
      }

      id = R.id.connectionStatusTextView;
      TextView connectionStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusTextView == null) {
        break missingId;
      }

      id = R.id.currentNetworkContainer;
      ConstraintLayout currentNetworkContainer = ViewBindings.findChildViewById(rootView, id);
      if (currentNetworkContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is not found by id. A root of another type gives a ClassCastException here,
      // unless an earlier lookup already broke out with a missing-view error.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityChangeNetworkBinding((LinearLayout) rootView, connectedSSIDTextView,
          connectedWifiSignalImageView, connectionStatusTextView, currentNetworkContainer,
          recyclerView, root, scrollView, toolbar);
    }
    // getResourceName returns the package:type/entry form. If only the toolbar is absent, id still
    // equals R.id.toolbar, and the message ends in the app package followed by :id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
