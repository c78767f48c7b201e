/*
 * Binds the views of one layout, rooted at a LinearLayout, to final fields, including three
 * SelectionCard views. Both inflate overloads end in bind, which looks up seven descendants by id
 * in a fixed order and throws at the first one that is absent, so a returned binding has no null
 * field. The root is kept only privately and is reached through getRoot.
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

public final class ActivityInviteRoleBinding implements ViewBinding {
  /**
   * Returned by getRoot; no public field exposes the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continueButton;

  /**
   * Typed as the app's SelectionCard, as are memberCard and ownerCard, so the layout's views with
   * these ids must be that class.
   */
  @NonNull
  public final SelectionCard dealerCard;

  @NonNull
  public final TextView headerTextView;

  @NonNull
  public final SelectionCard memberCard;

  @NonNull
  public final SelectionCard ownerCard;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, once each of the seven lookups has been checked for
   * null.
   */
  private ActivityInviteRoleBinding(@NonNull LinearLayout rootView,
      @NonNull Button continueButton, @NonNull SelectionCard dealerCard,
      @NonNull TextView headerTextView, @NonNull SelectionCard memberCard,
      @NonNull SelectionCard ownerCard, @NonNull ScrollView scrollView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.dealerCard = dealerCard;
    this.headerTextView = headerTextView;
    this.memberCard = memberCard;
    this.ownerCard = ownerCard;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteRoleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no layout parameters from a container and the
    // caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteRoleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated top view rather than the parent, which
    // bind needs as its search root.
    View root = inflater.inflate(R.layout.activity_invite_role, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException before
    // binding.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteRoleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Because id is set before each lookup, a layout with the first three views but no memberCard
    // leaves id equal to the memberCard id at the break.
    missingId: {
      id = R.id.continueButton;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.dealerCard;
      // The result is cast to SelectionCard on assignment, so a view of another class under this
      // id throws ClassCastException, not the missing-view exception.
      SelectionCard dealerCard = ViewBindings.findChildViewById(rootView, id);
      if (dealerCard == null) {
        break missingId;
      }

      id = R.id.headerTextView;
      TextView headerTextView = ViewBindings.findChildViewById(rootView, id);
      if (headerTextView == null) {
        break missingId;
      }

      id = R.id.memberCard;
      SelectionCard memberCard = ViewBindings.findChildViewById(rootView, id);
      if (memberCard == null) {
        break missingId;
      }

      id = R.id.ownerCard;
      SelectionCard ownerCard = ViewBindings.findChildViewById(rootView, id);
      if (ownerCard == null) {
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

      // The root is cast only here, after all seven lookups have succeeded, so a root of the wrong
      // type fails at this point.
      return new ActivityInviteRoleBinding((LinearLayout) rootView, continueButton, dealerCard,
          headerTextView, memberCard, ownerCard, scrollView, toolbar);
    }
    // The numeric id is turned into its full resource name so the exception message shows which
    // view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
