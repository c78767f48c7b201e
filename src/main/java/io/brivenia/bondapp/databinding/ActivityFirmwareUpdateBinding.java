/*
 * Gives typed access to the firmware update screen in the activity_firmware_update layout: the
 * current and latest version texts, their container, a FirmwareStatusView, the update and cancel
 * buttons, and the toolbar under a LinearLayout root. The inflate overloads create the view tree
 * and pass its root to bind. bind looks up the seven children in alphabetical order of their field
 * names and throws on the first one it cannot find. A successfully built binding therefore holds
 * seven non-null, final references.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.FirmwareStatusView;

/**
 * Typed handles to the views of R.layout.activity_firmware_update.
 */
public final class ActivityFirmwareUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancelUpdateButton;

  @NonNull
  public final TextView currentVersionTextView;

  /**
   * Held as the app's own FirmwareStatusView type. The lookup in bind casts to it, so a view under
   * this ID of another class fails with ClassCastException.
   */
  @NonNull
  public final FirmwareStatusView firmwareStatusView;

  @NonNull
  public final TextView latestVersionTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatButton updateButton;

  /**
   * A LinearLayout nested inside the root. It is a separate view from rootView even though both
   * share the same type.
   */
  @NonNull
  public final LinearLayout versionsContainer;

  private ActivityFirmwareUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancelUpdateButton, @NonNull TextView currentVersionTextView,
      @NonNull FirmwareStatusView firmwareStatusView, @NonNull TextView latestVersionTextView,
      @NonNull Toolbar toolbar, @NonNull AppCompatButton updateButton,
      @NonNull LinearLayout versionsContainer) {
    this.rootView = rootView;
    this.cancelUpdateButton = cancelUpdateButton;
    this.currentVersionTextView = currentVersionTextView;
    this.firmwareStatusView = firmwareStatusView;
    this.latestVersionTextView = latestVersionTextView;
    this.toolbar = toolbar;
    this.updateButton = updateButton;
    this.versionsContainer = versionsContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFirmwareUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root has no parent layout parameters and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFirmwareUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the value passed to bind is always the inflated root
    // and not the parent. If attachToParent is true, parent cannot be null, since addView is
    // called on it.
    View root = inflater.inflate(R.layout.activity_firmware_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFirmwareUpdateBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so after a break it still holds the ID whose view was
    // null. For example, if the first four views are present but toolbar is absent, control jumps
    // out with id equal to R.id.toolbar, and updateButton and versionsContainer are never
    // searched.
    missingId: {
      id = R.id.cancelUpdateButton;
      AppCompatButton cancelUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelUpdateButton == null) {
        break missingId;
      }

      id = R.id.currentVersionTextView;
      TextView currentVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (currentVersionTextView == null) {
        break missingId;
      }

      id = R.id.firmwareStatusView;
      FirmwareStatusView firmwareStatusView = ViewBindings.findChildViewById(rootView, id);
      if (firmwareStatusView == null) {
        break missingId;
      }

      id = R.id.latestVersionTextView;
      TextView latestVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (latestVersionTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateButton;
      AppCompatButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.versionsContainer;
      LinearLayout versionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (versionsContainer == null) {
        break missingId;
      }

      // Only reached after all seven lookups succeed. The cast requires the layout's root to be a
      // LinearLayout.
      return new ActivityFirmwareUpdateBinding((LinearLayout) rootView, cancelUpdateButton,
          currentVersionTextView, firmwareStatusView, latestVersionTextView, toolbar, updateButton,
          versionsContainer);
    }
    // Converts the numeric ID to its resource name so the exception message says which view is
    // missing, rather than giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
