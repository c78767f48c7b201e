/*
 * Gives code for R.layout.activity_add_type_selection typed access to its list, its extended
 * floating action button and its toolbar. inflate builds the tree and calls bind. bind looks the
 * three ids up in order and builds the object only when all of them exist; otherwise a
 * NullPointerException names the first one missing.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_add_type_selection.
 */
public final class ActivityAddTypeSelectionBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ExtendedFloatingActionButton scanQrCodeFab;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAddTypeSelectionBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull ExtendedFloatingActionButton scanQrCodeFab,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.scanQrCodeFab = scanQrCodeFab;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddTypeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddTypeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; the view is added here only when asked, and parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.activity_add_type_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddTypeSelectionBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress so the failure path can name it.
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.scanQrCodeFab;
      ExtendedFloatingActionButton scanQrCodeFab = ViewBindings.findChildViewById(rootView, id);
      if (scanQrCodeFab == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast expects a CoordinatorLayout root and throws ClassCastException for any other root
      // type.
      return new ActivityAddTypeSelectionBinding((CoordinatorLayout) rootView, recyclerView,
          scanQrCodeFab, toolbar);
    }
    // Example: if only scanQrCodeFab is absent, recyclerView is found, the next lookup breaks, and
    // the message names scanQrCodeFab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
