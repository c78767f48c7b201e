/*
 * Gives code for R.layout.activity_add_choose_bond typed references to its eight named child
 * views. inflate produces the view tree and passes it to bind. bind checks every required id in
 * alphabetical order and constructs the binding only after all of them are found, so no
 * half-filled instance ever exists. If any view is missing, the first one in that order is named
 * in a NullPointerException and the rest are not searched.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_add_choose_bond.
 */
public final class ActivityAddChooseBondBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppCompatButton buyButton;

  @NonNull
  public final TextView compatibilityMessage;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final LinearLayout emptyStateView;

  @NonNull
  public final LinearLayout noBridgeCompatibleLayout;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Same object as getRoot(): the layout root carries this id.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppCompatButton setupButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityAddChooseBondBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppCompatButton buyButton, @NonNull TextView compatibilityMessage,
      @NonNull ImageView deviceImageView, @NonNull LinearLayout emptyStateView,
      @NonNull LinearLayout noBridgeCompatibleLayout, @NonNull RecyclerView recyclerView,
      @NonNull CoordinatorLayout rootView, @NonNull AppCompatButton setupButton,
      @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.buyButton = buyButton;
    this.compatibilityMessage = compatibilityMessage;
    this.deviceImageView = deviceImageView;
    this.emptyStateView = emptyStateView;
    this.noBridgeCompatibleLayout = noBridgeCompatibleLayout;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.setupButton = setupButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityAddChooseBondBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddChooseBondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so the parent only provides layout params. With attachToParent true the
    // view is then added by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_add_choose_bond, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddChooseBondBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up; break missingId leaves the block with this id still set for
    // the error message.
    int id;
    missingId: {
      id = R.id.buyButton;
      AppCompatButton buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.compatibilityMessage;
      TextView compatibilityMessage = ViewBindings.findChildViewById(rootView, id);
      if (compatibilityMessage == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.emptyStateView;
      LinearLayout emptyStateView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateView == null) {
        break missingId;
      }

      id = R.id.noBridgeCompatibleLayout;
      LinearLayout noBridgeCompatibleLayout = ViewBindings.findChildViewById(rootView, id);
      if (noBridgeCompatibleLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The rootView id belongs to the root view itself, so it is not looked up; the root is cast
      // and reused, and a root that is not a CoordinatorLayout fails here with ClassCastException.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.setupButton;
      AppCompatButton setupButton = ViewBindings.findChildViewById(rootView, id);
      if (setupButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the first and eighth constructor arguments
      // are the same root object.
      return new ActivityAddChooseBondBinding((CoordinatorLayout) rootView, buyButton,
          compatibilityMessage, deviceImageView, emptyStateView, noBridgeCompatibleLayout,
          recyclerView, rootLayout, setupButton, toolbar);
    }
    // Example: a layout lacking both compatibilityMessage and toolbar reports only
    // compatibilityMessage, because its lookup comes first; the text uses the full resource name
    // from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
