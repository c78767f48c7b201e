/*
 * Gives callers typed references to the views of the activity_invite_self_role layout, which is
 * rooted at a LinearLayout. Both inflate overloads inflate the layout and pass its root to bind.
 * bind looks up each required child by id and reaches the private constructor only when every
 * lookup succeeds, so each public field of a built instance is non-null.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.SelectionCard;

public final class ActivityInviteSelfRoleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final SelectionCard dealerCard;

  @NonNull
  public final TextView headerTextView;

  @NonNull
  public final SelectionCard leaveCard;

  @NonNull
  public final SelectionCard memberCard;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityInviteSelfRoleBinding(@NonNull LinearLayout rootView,
      @NonNull Button continueButton, @NonNull SelectionCard dealerCard,
      @NonNull TextView headerTextView, @NonNull SelectionCard leaveCard,
      @NonNull SelectionCard memberCard, @NonNull ScrollView scrollView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.dealerCard = dealerCard;
    this.headerTextView = headerTextView;
    this.leaveCard = leaveCard;
    this.memberCard = memberCard;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteSelfRoleBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the inflater no ViewGroup to build layout params from, so the root's
    // layout_ attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteSelfRoleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because inflating with true returns the parent, not the new root,
    // and bind needs the root. Passing the parent still builds layout params from the root's
    // layout_ attributes.
    View root = inflater.inflate(R.layout.activity_invite_self_role, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteSelfRoleBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // On a break, id still holds the lookup that failed. The lookups run in field order, so a
    // layout missing both dealerCard and toolbar reports only dealerCard.
    missingId: {
      id = R.id.continueButton;
      // The found view is cast to the local's type on assignment, so a child with this id but
      // another class throws ClassCastException instead of the missing-view error.
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.dealerCard;
      SelectionCard dealerCard = ViewBindings.findChildViewById(rootView, id);
      if (dealerCard == null) {
        break missingId;
      }

      id = R.id.headerTextView;
      TextView headerTextView = ViewBindings.findChildViewById(rootView, id);
      if (headerTextView == null) {
        break missingId;
      }

      id = R.id.leaveCard;
      SelectionCard leaveCard = ViewBindings.findChildViewById(rootView, id);
      if (leaveCard == null) {
        break missingId;
      }

      id = R.id.memberCard;
      SelectionCard memberCard = ViewBindings.findChildViewById(rootView, id);
      if (memberCard == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityInviteSelfRoleBinding((LinearLayout) rootView, continueButton, dealerCard,
          headerTextView, leaveCard, memberCard, scrollView, toolbar);
    }
    // For example, a missing toolbar yields "Missing required view with ID:
    // io.brivenia.bondapp:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
