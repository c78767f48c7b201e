/*
 * Binds the views of one layout, rooted at a LinearLayout, to typed final fields. Both inflate
 * overloads end in bind, which looks up eight descendants by id in a fixed order and throws at the
 * first absent one, so a returned binding has no null field. rootView_ and the public rootView
 * both hold the same root.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityHelpBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores this same object in rootView as well.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final ConstraintLayout chatContainer;

  @NonNull
  public final TextView chatTextView;

  @NonNull
  public final ConstraintLayout knowledgeBaseContainer;

  @NonNull
  public final TextView knowledgeBaseTextView;

  @NonNull
  public final ConstraintLayout myTicketsContainer;

  @NonNull
  public final TextView myTicketsTextView;

  /**
   * Set from the cast root, not from a lookup.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after every lookup has been checked for null.
   */
  private ActivityHelpBinding(@NonNull LinearLayout rootView_,
      @NonNull ConstraintLayout chatContainer, @NonNull TextView chatTextView,
      @NonNull ConstraintLayout knowledgeBaseContainer, @NonNull TextView knowledgeBaseTextView,
      @NonNull ConstraintLayout myTicketsContainer, @NonNull TextView myTicketsTextView,
      @NonNull LinearLayout rootView, @NonNull ScrollView scrollView, @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.chatContainer = chatContainer;
    this.chatTextView = chatTextView;
    this.knowledgeBaseContainer = knowledgeBaseContainer;
    this.knowledgeBaseTextView = knowledgeBaseTextView;
    this.myTicketsContainer = myTicketsContainer;
    this.myTicketsTextView = myTicketsTextView;
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies the root's layout parameters here; attaching is left to addView so
    // that the inflater returns the layout's own top view, not the parent.
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    // A true flag with a null parent throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing-view exception from bind comes after the root has already been attached.
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Because id is set before each lookup, a layout that has chatContainer but lacks chatTextView
    // leaves id equal to the chatTextView id at the break, and the message names that view.
    missingId: {
      id = R.id.chatContainer;
      ConstraintLayout chatContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatContainer == null) {
        break missingId;
      }

      id = R.id.chatTextView;
      TextView chatTextView = ViewBindings.findChildViewById(rootView, id);
      if (chatTextView == null) {
        break missingId;
      }

      id = R.id.knowledgeBaseContainer;
      ConstraintLayout knowledgeBaseContainer = ViewBindings.findChildViewById(rootView, id);
      if (knowledgeBaseContainer == null) {
        break missingId;
      }

      id = R.id.knowledgeBaseTextView;
      TextView knowledgeBaseTextView = ViewBindings.findChildViewById(rootView, id);
      if (knowledgeBaseTextView == null) {
        break missingId;
      }

      id = R.id.myTicketsContainer;
      ConstraintLayout myTicketsContainer = ViewBindings.findChildViewById(rootView, id);
      if (myTicketsContainer == null) {
        break missingId;
      }

      id = R.id.myTicketsTextView;
      TextView myTicketsTextView = ViewBindings.findChildViewById(rootView, id);
      if (myTicketsTextView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after six lookups have
      // succeeded and before scrollView is looked up.
      LinearLayout rootLayout = (LinearLayout) rootView;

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

      // Reached only when all eight lookups returned views.
      return new ActivityHelpBinding((LinearLayout) rootView, chatContainer, chatTextView,
          knowledgeBaseContainer, knowledgeBaseTextView, myTicketsContainer, myTicketsTextView,
          rootLayout, scrollView, toolbar);
    }
    // getResourceName turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
