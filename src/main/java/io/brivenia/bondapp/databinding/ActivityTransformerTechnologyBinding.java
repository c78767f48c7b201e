/*
 * Binds the views of the activity_transformer_technology layout, among them three SelectionCard
 * views, to typed final fields. Both inflate overloads inflate the layout and finish in bind, and
 * callers with an existing root may call bind directly. bind resolves each child by ID in
 * field-name order, casts the root to CoordinatorLayout, and returns an instance only when every
 * view was found. A missing view stops binding with an exception naming its resource. Fields are
 * assigned once and never change.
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
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.SelectionCard;

public final class ActivityTransformerTechnologyBinding implements ViewBinding {
  /**
   * Returned from getRoot. bind passes the same root here and to the public rootView field.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView bannerImageView;

  @NonNull
  public final AppCompatButton continueButton;

  @NonNull
  public final SelectionCard legacyCard;

  @NonNull
  public final SelectionCard mixedCard;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SelectionCard smartCard;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Private, so only bind creates instances, and only after each view has passed its null check.
   */
  private ActivityTransformerTechnologyBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull AppBarLayout appBar, @NonNull ImageView bannerImageView,
      @NonNull AppCompatButton continueButton, @NonNull SelectionCard legacyCard,
      @NonNull SelectionCard mixedCard, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull SelectionCard smartCard,
      @NonNull TextView subtitleTextView, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.appBar = appBar;
    this.bannerImageView = bannerImageView;
    this.continueButton = continueButton;
    this.legacyCard = legacyCard;
    this.mixedCard = mixedCard;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.smartCard = smartCard;
    this.subtitleTextView = subtitleTextView;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityTransformerTechnologyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes yield no LayoutParams at inflation, and
    // attaching is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransformerTechnologyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root, not the parent, comes back and goes on to
    // bind. The parent only supplies the LayoutParams type.
    View root = inflater.inflate(R.layout.activity_transformer_technology, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransformerTechnologyBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Each break leaves this block for the throw below, keeping the failed ID in id. Falling
    // through to the return happens only when every lookup matched.
    missingId: {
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

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.legacyCard;
      // The generic result of findChildViewById is cast to SelectionCard on assignment, so a view
      // of another class under this ID throws ClassCastException before the null check.
      SelectionCard legacyCard = ViewBindings.findChildViewById(rootView, id);
      if (legacyCard == null) {
        break missingId;
      }

      id = R.id.mixedCard;
      SelectionCard mixedCard = ViewBindings.findChildViewById(rootView, id);
      if (mixedCard == null) {
        break missingId;
      }

      // The root is cast at rootView's place in field-name order, between mixedCard and
      // scrollView. A root that is not a CoordinatorLayout throws ClassCastException here.
      CoordinatorLayout rootViewLayout = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.smartCard;
      // smartCard is looked up after scrollView, following field-name order, so a missing
      // smartCard is reported only when every earlier view exists.
      SelectionCard smartCard = ViewBindings.findChildViewById(rootView, id);
      if (smartCard == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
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

      // The root goes in twice, once for getRoot and once as rootViewLayout for the public
      // rootView field, so both name the same object.
      return new ActivityTransformerTechnologyBinding((CoordinatorLayout) rootView, appBar,
          bannerImageView, continueButton, legacyCard, mixedCard, rootViewLayout, scrollView,
          smartCard, subtitleTextView, toolbar, toolbarLayout);
    }
    // For example, with legacyCard absent, id still holds R.id.legacyCard. getResourceName gives a
    // package:type/entry name ending in id/legacyCard, and the message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
