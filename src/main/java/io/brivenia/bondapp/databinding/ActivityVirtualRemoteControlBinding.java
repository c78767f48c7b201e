/*
 * Holds typed references to each view the virtual remote control screen uses, so callers reach
 * them as fields instead of looking each one up. Both inflate overloads load the
 * activity_virtual_remote_control layout and end in bind, which can also take a view tree inflated
 * elsewhere. bind resolves eighteen child ids under a CoordinatorLayout root and calls the private
 * constructor only when every one is found. The first id that cannot be found stops binding with a
 * NullPointerException naming that id's resource. A layout edit that drops or renames one of these
 * views therefore fails at bind time, not later when the field is used.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityVirtualRemoteControlBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the given view to CoordinatorLayout,
   * so a layout whose root is another type fails there with ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final AppCompatImageButton buttonDown;

  @NonNull
  public final AppCompatButton buttonMenu;

  @NonNull
  public final AppCompatButton buttonPair;

  @NonNull
  public final AppCompatImageButton buttonStop;

  @NonNull
  public final AppCompatImageButton buttonUp;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView descriptionTextView;

  /**
   * Typed as plain View, like internalBackground, so only View methods are available on it without
   * a cast.
   */
  @NonNull
  public final View externalBackground;

  @NonNull
  public final ConstraintLayout firstButtonsLayout;

  @NonNull
  public final View internalBackground;

  @NonNull
  public final ConstraintLayout lastButtonsLayout;

  @NonNull
  public final ConstraintLayout remoteLayout;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final AppCompatButton sidekickManualButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private so every instance passes through bind's lookups; it only stores the references, and
   * since every field is final they never change afterwards.
   */
  private ActivityVirtualRemoteControlBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ImageView bannerImageView,
      @NonNull AppCompatImageButton buttonDown, @NonNull AppCompatButton buttonMenu,
      @NonNull AppCompatButton buttonPair, @NonNull AppCompatImageButton buttonStop,
      @NonNull AppCompatImageButton buttonUp, @NonNull ConstraintLayout contentLayout,
      @NonNull TextView descriptionTextView, @NonNull View externalBackground,
      @NonNull ConstraintLayout firstButtonsLayout, @NonNull View internalBackground,
      @NonNull ConstraintLayout lastButtonsLayout, @NonNull ConstraintLayout remoteLayout,
      @NonNull NestedScrollView scrollView, @NonNull AppCompatButton sidekickManualButton,
      @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bannerImageView = bannerImageView;
    this.buttonDown = buttonDown;
    this.buttonMenu = buttonMenu;
    this.buttonPair = buttonPair;
    this.buttonStop = buttonStop;
    this.buttonUp = buttonUp;
    this.contentLayout = contentLayout;
    this.descriptionTextView = descriptionTextView;
    this.externalBackground = externalBackground;
    this.firstButtonsLayout = firstButtonsLayout;
    this.internalBackground = internalBackground;
    this.lastButtonsLayout = lastButtonsLayout;
    this.remoteLayout = remoteLayout;
    this.scrollView = scrollView;
    this.sidekickManualButton = sidekickManualButton;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  /**
   * Returns the exact view that was passed to bind, not a copy or a fresh lookup.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container.
   */
  @NonNull
  public static ActivityVirtualRemoteControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityVirtualRemoteControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to
    // parent while returning the layout's own root, which is the view bind needs; attaching is
    // then done by hand below.
    View root = inflater.inflate(R.layout.activity_virtual_remote_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each id is looked up under rootView in field order, and the first one absent decides the
   * exception: if both buttonPair and toolbar were missing, only buttonPair's name would be
   * reported, because its check comes first and breaks out before toolbar is tried.
   */
  @NonNull
  public static ActivityVirtualRemoteControlBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      // The id is stored before each lookup so that after a break it still holds the one that
      // failed.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bannerImageView;
      ImageView bannerImageView = ViewBindings.findChildViewById(rootView, id);
      if (bannerImageView == null) {
        break missingId;
      }

      id = R.id.buttonDown;
      AppCompatImageButton buttonDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonDown == null) {
        break missingId;
      }

      id = R.id.buttonMenu;
      AppCompatButton buttonMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonMenu == null) {
        break missingId;
      }

      id = R.id.buttonPair;
      AppCompatButton buttonPair = ViewBindings.findChildViewById(rootView, id);
      if (buttonPair == null) {
        break missingId;
      }

      id = R.id.buttonStop;
      AppCompatImageButton buttonStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.buttonUp;
      AppCompatImageButton buttonUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonUp == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.externalBackground;
      View externalBackground = ViewBindings.findChildViewById(rootView, id);
      if (externalBackground == null) {
        break missingId;
      }

      id = R.id.firstButtonsLayout;
      ConstraintLayout firstButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstButtonsLayout == null) {
        break missingId;
      }

      id = R.id.internalBackground;
      View internalBackground = ViewBindings.findChildViewById(rootView, id);
      if (internalBackground == null) {
        break missingId;
      }

      id = R.id.lastButtonsLayout;
      ConstraintLayout lastButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (lastButtonsLayout == null) {
        break missingId;
      }

      id = R.id.remoteLayout;
      ConstraintLayout remoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sidekickManualButton;
      AppCompatButton sidekickManualButton = ViewBindings.findChildViewById(rootView, id);
      if (sidekickManualButton == null) {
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

      // Reached only when all eighteen lookups succeeded; the CoordinatorLayout cast comes after
      // them, so a missing child is reported before a root of the wrong type is noticed.
      return new ActivityVirtualRemoteControlBinding((CoordinatorLayout) rootView, appBar,
          bannerImageView, buttonDown, buttonMenu, buttonPair, buttonStop, buttonUp, contentLayout,
          descriptionTextView, externalBackground, firstButtonsLayout, internalBackground,
          lastButtonsLayout, remoteLayout, scrollView, sidekickManualButton, toolbar,
          toolbarLayout);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
