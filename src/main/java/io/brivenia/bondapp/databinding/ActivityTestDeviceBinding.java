/*
 * Maps the views of the activity_test_device layout onto typed final fields: two
 * RemoteControlButtons, a RecyclerView, two ConstraintLayout containers, two Guidelines and
 * several TextViews and buttons. Callers get an instance through inflate, which inflates the
 * layout and then calls bind, or through bind on a root they inflated themselves. bind looks up
 * each child by ID in field-name order. Any child that is missing or of the wrong class stops
 * binding with an exception, so a returned instance always has every field populated. After
 * construction nothing in the object changes.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.RemoteControlButton;

public final class ActivityTestDeviceBinding implements ViewBinding {
  /**
   * The root returned by getRoot. It is the same object as the public rootView field, since bind
   * passes one root for both.
   */
  @NonNull
  private final CoordinatorLayout rootView_;

  @NonNull
  public final ConstraintLayout actionButtonLayout;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageView deviceImageView;

  @NonNull
  public final ConstraintLayout feedBackButtonsLayout;

  @NonNull
  public final RecyclerView fireflyActionRecyclerView;

  @NonNull
  public final AppCompatButton getHelpButton;

  /**
   * Guidelines are views too, so bind looks them up and requires them like any other child, even
   * though they never draw anything.
   */
  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  @NonNull
  public final TextView hintTextView;

  @NonNull
  public final RemoteControlButton lightButton;

  /**
   * Held as a TextView, so the layout's view under this ID must be a TextView or a subclass for
   * bind to succeed.
   */
  @NonNull
  public final TextView noLightsButton;

  @NonNull
  public final AppCompatButton positiveFeedbackButton;

  @NonNull
  public final RemoteControlButton powerButton;

  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView textViewFan;

  @NonNull
  public final TextView textViewLight;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  /**
   * Reached only from bind, after every view has passed its null check, so no argument here is
   * ever null.
   */
  private ActivityTestDeviceBinding(@NonNull CoordinatorLayout rootView_,
      @NonNull ConstraintLayout actionButtonLayout, @NonNull AppBarLayout appBar,
      @NonNull ImageView deviceImageView, @NonNull ConstraintLayout feedBackButtonsLayout,
      @NonNull RecyclerView fireflyActionRecyclerView, @NonNull AppCompatButton getHelpButton,
      @NonNull Guideline guidelineEnd, @NonNull Guideline guidelineStart,
      @NonNull TextView hintTextView, @NonNull RemoteControlButton lightButton,
      @NonNull TextView noLightsButton, @NonNull AppCompatButton positiveFeedbackButton,
      @NonNull RemoteControlButton powerButton, @NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView scrollView, @NonNull TextView subtitleTextView,
      @NonNull TextView textViewFan, @NonNull TextView textViewLight, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout) {
    this.rootView_ = rootView_;
    this.actionButtonLayout = actionButtonLayout;
    this.appBar = appBar;
    this.deviceImageView = deviceImageView;
    this.feedBackButtonsLayout = feedBackButtonsLayout;
    this.fireflyActionRecyclerView = fireflyActionRecyclerView;
    this.getHelpButton = getHelpButton;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
    this.hintTextView = hintTextView;
    this.lightButton = lightButton;
    this.noLightsButton = noLightsButton;
    this.positiveFeedbackButton = positiveFeedbackButton;
    this.powerButton = powerButton;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.subtitleTextView = subtitleTextView;
    this.textViewFan = textViewFan;
    this.textViewLight = textViewLight;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityTestDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching. The root then gets no LayoutParams from its
    // layout_ attributes until a caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for building LayoutParams, and attachToRoot is
    // false. Because of this, inflate returns the layout's root instead of the parent, and bind
    // receives the right view.
    View root = inflater.inflate(R.layout.activity_test_device, parent, false);
    // Attaching by hand after inflation keeps the same returned root as the unattached path. A
    // null parent with a true flag throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether or not the root was attached, binding goes through the same checks in bind.
    return bind(root);
  }

  @NonNull
  public static ActivityTestDeviceBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // A break from any check below skips the return and lands on the throw, with id still holding
    // the ID whose lookup failed.
    missingId: {
      id = R.id.actionButtonLayout;
      // findChildViewById walks the root's children and their descendants, but never matches the
      // root itself. Its generic result is cast to ConstraintLayout on assignment.
      ConstraintLayout actionButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonLayout == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.deviceImageView;
      ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageView == null) {
        break missingId;
      }

      id = R.id.feedBackButtonsLayout;
      ConstraintLayout feedBackButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (feedBackButtonsLayout == null) {
        break missingId;
      }

      id = R.id.fireflyActionRecyclerView;
      RecyclerView fireflyActionRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (fireflyActionRecyclerView == null) {
        break missingId;
      }

      id = R.id.getHelpButton;
      AppCompatButton getHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (getHelpButton == null) {
        break missingId;
      }

      id = R.id.guidelineEnd;
      // Found like any other child. If another view class sits under this ID, the implicit cast on
      // assignment throws ClassCastException.
      Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guidelineStart;
      Guideline guidelineStart = ViewBindings.findChildViewById(rootView, id);
      if (guidelineStart == null) {
        break missingId;
      }

      id = R.id.hintTextView;
      TextView hintTextView = ViewBindings.findChildViewById(rootView, id);
      if (hintTextView == null) {
        break missingId;
      }

      id = R.id.lightButton;
      // The found view is cast to RemoteControlButton on assignment, so this ID must name that
      // class or a subclass in the layout.
      RemoteControlButton lightButton = ViewBindings.findChildViewById(rootView, id);
      if (lightButton == null) {
        break missingId;
      }

      id = R.id.noLightsButton;
      TextView noLightsButton = ViewBindings.findChildViewById(rootView, id);
      if (noLightsButton == null) {
        break missingId;
      }

      id = R.id.positiveFeedbackButton;
      AppCompatButton positiveFeedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveFeedbackButton == null) {
        break missingId;
      }

      id = R.id.powerButton;
      RemoteControlButton powerButton = ViewBindings.findChildViewById(rootView, id);
      if (powerButton == null) {
        break missingId;
      }

      // The cast comes at rootView's place in field-name order, after powerButton and before
      // scrollView. A root of another class therefore throws ClassCastException only after the
      // earlier lookups have all succeeded.
      CoordinatorLayout rootViewLayout = (CoordinatorLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.textViewFan;
      TextView textViewFan = ViewBindings.findChildViewById(rootView, id);
      if (textViewFan == null) {
        break missingId;
      }

      id = R.id.textViewLight;
      TextView textViewLight = ViewBindings.findChildViewById(rootView, id);
      if (textViewLight == null) {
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

      // The root is passed twice, cast again for getRoot and as rootViewLayout for the public
      // rootView field, so both refer to one object.
      return new ActivityTestDeviceBinding((CoordinatorLayout) rootView, actionButtonLayout, appBar,
          deviceImageView, feedBackButtonsLayout, fireflyActionRecyclerView, getHelpButton,
          guidelineEnd, guidelineStart, hintTextView, lightButton, noLightsButton,
          positiveFeedbackButton, powerButton, rootViewLayout, scrollView, subtitleTextView,
          textViewFan, textViewLight, toolbar, toolbarLayout);
    }
    // For example, if hintTextView were missing, the breaks would leave id at R.id.hintTextView.
    // getResourceName then gives a package:type/entry name ending in id/hintTextView, and that
    // name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
