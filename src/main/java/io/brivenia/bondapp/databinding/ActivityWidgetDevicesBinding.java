/*
 * Gives typed access to the views of the activity_widget_devices layout, whose root is a
 * LinearLayout. inflate loads the layout and passes its root to bind. bind looks up six child ids
 * in order and builds the instance only if every one resolves; otherwise it throws a
 * NullPointerException naming the first id not found. The root is held twice, privately as
 * rootView_ for getRoot and publicly as rootView, and both reference one object.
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

public final class ActivityWidgetDevicesBinding implements ViewBinding {
  /**
   * Returned by getRoot; it holds the same LinearLayout as the public rootView field, and the
   * names differ only by the trailing underscore.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final LinearLayout chooseDeviceContainer;

  @NonNull
  public final ImageView noDeviceImageView;

  @NonNull
  public final LinearLayout noDevicesContainer;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Filled from a cast of the root view rather than an id lookup, so it is the very object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout userSignerOutContainer;

  private ActivityWidgetDevicesBinding(@NonNull LinearLayout rootView_,
      @NonNull LinearLayout chooseDeviceContainer, @NonNull ImageView noDeviceImageView,
      @NonNull LinearLayout noDevicesContainer, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout rootView, @NonNull Toolbar toolbar,
      @NonNull LinearLayout userSignerOutContainer) {
    this.rootView_ = rootView_;
    this.chooseDeviceContainer = chooseDeviceContainer;
    this.noDeviceImageView = noDeviceImageView;
    this.noDevicesContainer = noDevicesContainer;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.userSignerOutContainer = userSignerOutContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityWidgetDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWidgetDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater size layout params for it, while attachToRoot false keeps
    // the returned view the layout root; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_widget_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWidgetDevicesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.chooseDeviceContainer;
      LinearLayout chooseDeviceContainer = ViewBindings.findChildViewById(rootView, id);
      if (chooseDeviceContainer == null) {
        break missingId;
      }

      id = R.id.noDeviceImageView;
      ImageView noDeviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (noDeviceImageView == null) {
        break missingId;
      }

      id = R.id.noDevicesContainer;
      LinearLayout noDevicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (noDevicesContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root stands in for the rootView field and cannot be missing; because this cast comes
      // before the toolbar and userSignerOutContainer lookups, a root that is not a LinearLayout
      // throws ClassCastException before either absence would be reported.
      LinearLayout rootView1 = (LinearLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Checked last, so it is reported only when all earlier lookups succeeded.
      id = R.id.userSignerOutContainer;
      LinearLayout userSignerOutContainer = ViewBindings.findChildViewById(rootView, id);
      if (userSignerOutContainer == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root is cast again here for rootView_, so
      // the first and sixth arguments are the same object.
      return new ActivityWidgetDevicesBinding((LinearLayout) rootView, chooseDeviceContainer,
          noDeviceImageView, noDevicesContainer, recyclerView, rootView1, toolbar,
          userSignerOutContainer);
    }
    // Reached only through a break; the resource name of the failed id makes the exception message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
