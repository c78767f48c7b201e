/*
 * Binds the receive-invite layout to seventeen public final fields. The layout is a LinearLayout
 * root with a toolbar, a content scroll view, a loading progress bar, an error area with a retry
 * button, a retain area, and accept and decline buttons. inflate inflates
 * R.layout.activity_receive_invite unattached, adds it to the parent only when asked, and hands it
 * to bind. bind checks all seventeen ids in order and either builds the binding or throws
 * NullPointerException naming the first id it could not find. The binding only holds references;
 * it sets no visibility, text or listeners.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityReceiveInviteBinding implements ViewBinding {
  /**
   * Top-level LinearLayout, returned by getRoot and not exposed as a public field; bind fills it
   * by casting the bound view.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below comes from a required id lookup in bind, so each is non-null on any
   * instance; lookup by id finds a view whatever its visibility.
   */
  @NonNull
  public final Button acceptButton;

  @NonNull
  public final TextView addressTextView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final LinearLayout capabilitiesLayout;

  @NonNull
  public final ScrollView contentScrollView;

  @NonNull
  public final Button declineButton;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final TextView footerTextView;

  @NonNull
  public final TextView homeNameTextView;

  @NonNull
  public final TextView invitedByTextView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final LinearLayout retainLayout;

  @NonNull
  public final TextView retainSubtitleTextView;

  @NonNull
  public final TextView retainTitleTextView;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; parameters follow the same order as the lookups in bind, with the root first.
   */
  private ActivityReceiveInviteBinding(@NonNull LinearLayout rootView,
      @NonNull Button acceptButton, @NonNull TextView addressTextView,
      @NonNull LinearLayout buttonsLayout, @NonNull LinearLayout capabilitiesLayout,
      @NonNull ScrollView contentScrollView, @NonNull Button declineButton,
      @NonNull LinearLayout errorLayout, @NonNull TextView errorTextView,
      @NonNull TextView footerTextView, @NonNull TextView homeNameTextView,
      @NonNull TextView invitedByTextView, @NonNull ProgressBar loadingProgressBar,
      @NonNull LinearLayout retainLayout, @NonNull TextView retainSubtitleTextView,
      @NonNull TextView retainTitleTextView, @NonNull Button retryButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.addressTextView = addressTextView;
    this.buttonsLayout = buttonsLayout;
    this.capabilitiesLayout = capabilitiesLayout;
    this.contentScrollView = contentScrollView;
    this.declineButton = declineButton;
    this.errorLayout = errorLayout;
    this.errorTextView = errorTextView;
    this.footerTextView = footerTextView;
    this.homeNameTextView = homeNameTextView;
    this.invitedByTextView = invitedByTextView;
    this.loadingProgressBar = loadingProgressBar;
    this.retainLayout = retainLayout;
    this.retainSubtitleTextView = retainSubtitleTextView;
    this.retainTitleTextView = retainTitleTextView;
    this.retryButton = retryButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReceiveInviteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReceiveInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so LayoutInflater returns the LinearLayout root itself and not the
    // parent, which the cast in bind depends on.
    View root = inflater.inflate(R.layout.activity_receive_invite, parent, false);
    // addView is called on parent, so passing true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReceiveInviteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The first null result ends the search. For example, if acceptButton, addressTextView and
    // buttonsLayout are found but capabilitiesLayout is not, id holds R.id.capabilitiesLayout, and
    // the thirteen later lookups never run.
    missingId: {
      id = R.id.acceptButton;
      Button acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.addressTextView;
      TextView addressTextView = ViewBindings.findChildViewById(rootView, id);
      if (addressTextView == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.capabilitiesLayout;
      LinearLayout capabilitiesLayout = ViewBindings.findChildViewById(rootView, id);
      if (capabilitiesLayout == null) {
        break missingId;
      }

      id = R.id.contentScrollView;
      ScrollView contentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.declineButton;
      Button declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.errorLayout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.footerTextView;
      TextView footerTextView = ViewBindings.findChildViewById(rootView, id);
      if (footerTextView == null) {
        break missingId;
      }

      id = R.id.homeNameTextView;
      TextView homeNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (homeNameTextView == null) {
        break missingId;
      }

      id = R.id.invitedByTextView;
      TextView invitedByTextView = ViewBindings.findChildViewById(rootView, id);
      if (invitedByTextView == null) {
        break missingId;
      }

      id = R.id.loadingProgressBar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.retainLayout;
      LinearLayout retainLayout = ViewBindings.findChildViewById(rootView, id);
      if (retainLayout == null) {
        break missingId;
      }

      id = R.id.retainSubtitleTextView;
      TextView retainSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (retainSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.retainTitleTextView;
      TextView retainTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (retainTitleTextView == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only here is the root cast, after all seventeen lookups succeeded. If the root is not a
      // LinearLayout, ClassCastException is thrown instead of the missing-view error.
      return new ActivityReceiveInviteBinding((LinearLayout) rootView, acceptButton, addressTextView,
          buttonsLayout, capabilitiesLayout, contentScrollView, declineButton, errorLayout,
          errorTextView, footerTextView, homeNameTextView, invitedByTextView, loadingProgressBar,
          retainLayout, retainSubtitleTextView, retainTitleTextView, retryButton, toolbar);
    }
    // This yields the full resource name in the form "package:id/entry", for example
    // "io.brivenia.bondapp:id/retryButton".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so it reaches callers of both inflate overloads
    // undeclared; getResourceName throws Resources.NotFoundException for an id with no name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
