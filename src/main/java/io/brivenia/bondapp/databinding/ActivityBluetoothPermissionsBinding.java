/*
 * Inflates or adopts the view tree of R.layout.activity_bluetooth_permissions and keeps typed
 * references to its LinearLayout root, a SystemRequestView and a Toolbar. Both inflate overloads
 * end in bind, the only caller of the private constructor, so an instance exists only when both
 * views are present under the root.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.SystemRequestView;

/**
 * Typed handles to the views of R.layout.activity_bluetooth_permissions.
 */
public final class ActivityBluetoothPermissionsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to it, so a root of another class throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SystemRequestView systemRequestView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBluetoothPermissionsBinding(@NonNull LinearLayout rootView,
      @NonNull SystemRequestView systemRequestView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.systemRequestView = systemRequestView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBluetoothPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout params here, since attachToRoot is false;
    // attaching happens separately and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_bluetooth_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothPermissionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById looks only below the root. If a view with this id exists but is not a
      // SystemRequestView, the assignment throws ClassCastException rather than taking the
      // missing-view path.
      id = R.id.systemRequestView;
      SystemRequestView systemRequestView = ViewBindings.findChildViewById(rootView, id);
      if (systemRequestView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityBluetoothPermissionsBinding((LinearLayout) rootView, systemRequestView,
          toolbar);
    }
    // Reports only the first id that failed, in the order systemRequestView then toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
