/*
 * Binds the views of the pairing-scan layout to typed final fields so callers can reach them
 * without repeated lookups. The inflate overloads inflate R.layout.activity_pairing_scan without
 * attaching it, add the result to the parent only when asked, and then pass it to bind. bind can
 * also be called directly on a view that is already inflated. It looks up each required child by
 * id in a fixed order and either builds the binding or throws NullPointerException naming the
 * first id it could not find. No field changes after construction.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityPairingScanBinding implements ViewBinding {
  /**
   * Top-level view returned by getRoot; bind passes the same object here and to rootView.
   */
  @NonNull
  private final CoordinatorLayout root;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final CircularProgressView progressBar;

  @NonNull
  public final FrameLayout progressLayout;

  @NonNull
  public final TextView progressTextView;

  /**
   * Same CoordinatorLayout as root, obtained by casting the bound view rather than by an id
   * lookup, so it has no missing-id check.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private so that every instance comes from bind, after all required views were found non-null.
   */
  private ActivityPairingScanBinding(@NonNull CoordinatorLayout root,
      @NonNull AppBarLayout appBar, @NonNull TextView bodyTextView,
      @NonNull AppCompatButton cancelButton, @NonNull ImageView deviceImageView,
      @NonNull CircularProgressView progressBar, @NonNull FrameLayout progressLayout,
      @NonNull TextView progressTextView, @NonNull CoordinatorLayout rootView2,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.root = root;
    this.appBar = appBar;
    this.bodyTextView = bodyTextView;
    this.cancelButton = cancelButton;
    this.deviceImageView = deviceImageView;
    this.progressBar = progressBar;
    this.progressLayout = progressLayout;
    this.progressTextView = progressTextView;
    this.rootView = rootView2;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a parent and stays
   * unattached.
   */
  @NonNull
  public static ActivityPairingScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes LayoutInflater return the layout root itself; with
    // true it would return the parent, and the cast in bind would then act on the wrong view.
    View root = inflater.inflate(R.layout.activity_pairing_scan, parent, false);
    // addView is called on parent, so passing true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingScanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in the listed order. If both bodyTextView and toolbar are absent, id still holds
    // R.id.bodyTextView when the block is left, so the message names bodyTextView.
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

      id = R.id.cancelButton;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularProgressView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      FrameLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      // The root is cast rather than looked up. If the inflated root is not a CoordinatorLayout,
      // this throws ClassCastException before scrollView, toolbar and toolbarLayout are checked.
      CoordinatorLayout rootView2 = (CoordinatorLayout) rootView;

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

      // Reached only when all ten lookups returned non-null, so the @NonNull fields hold for every
      // instance.
      return new ActivityPairingScanBinding((CoordinatorLayout) rootView, appBar, bodyTextView,
          cancelButton, deviceImageView, progressBar, progressLayout, progressTextView,
          rootView2, scrollView, toolbar, toolbarLayout);
    }
    // This yields the full resource name in the form "package:id/entry", for example
    // "io.brivenia.bondapp:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so it reaches callers of both inflate overloads without
    // being declared; getResourceName throws Resources.NotFoundException if the id has no name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
