/*
 * Gives callers typed references to the thirteen child views of the activity_invite_share layout,
 * plus its LinearLayout root through getRoot. inflate builds the view tree, bind resolves each id
 * under the root, and the private constructor only stores what bind found. Because bind gives up
 * at the first absent id, any instance that exists holds all thirteen views, and no binding is
 * ever partly filled.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityInviteShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final Button doneButton;

  @NonNull
  public final TextView expiryTextView;

  @NonNull
  public final ImageView headerIconImageView;

  /**
   * Found by id as a LinearLayout, so if the view with the linkRow id is some other ViewGroup,
   * bind fails with ClassCastException at its lookup.
   */
  @NonNull
  public final LinearLayout linkRow;

  @NonNull
  public final TextView linkTitleTextView;

  @NonNull
  public final TextView linkValueTextView;

  @NonNull
  public final TextView ownershipNoteTextView;

  @NonNull
  public final FrameLayout qrContainer;

  @NonNull
  public final ImageView qrImageView;

  /**
   * Typed AppCompatButton while doneButton is a plain Button, so the view with the revokeButton id
   * must be an AppCompatButton or a subclass for bind to succeed.
   */
  @NonNull
  public final AppCompatButton revokeButton;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Called only from bind. It takes the root first and then the children in the same alphabetical
   * order as bind's lookups.
   */
  private ActivityInviteShareBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bodyTextView, @NonNull Button doneButton, @NonNull TextView expiryTextView,
      @NonNull ImageView headerIconImageView, @NonNull LinearLayout linkRow,
      @NonNull TextView linkTitleTextView, @NonNull TextView linkValueTextView,
      @NonNull TextView ownershipNoteTextView, @NonNull FrameLayout qrContainer,
      @NonNull ImageView qrImageView, @NonNull AppCompatButton revokeButton,
      @NonNull ImageButton shareButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bodyTextView = bodyTextView;
    this.doneButton = doneButton;
    this.expiryTextView = expiryTextView;
    this.headerIconImageView = headerIconImageView;
    this.linkRow = linkRow;
    this.linkTitleTextView = linkTitleTextView;
    this.linkValueTextView = linkValueTextView;
    this.ownershipNoteTextView = ownershipNoteTextView;
    this.qrContainer = qrContainer;
    this.qrImageView = qrImageView;
    this.revokeButton = revokeButton;
    this.shareButton = shareButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes have no parent to turn into
    // layout params and the view comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout params. Attaching is done on the next lines so that
    // bind receives the inflated root, whereas inflate with attachToRoot true would hand back the
    // parent.
    View root = inflater.inflate(R.layout.activity_invite_share, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteShareBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // id is reassigned before each lookup, so after a break it names the failed one. With
    // bodyTextView and shareButton both absent, bodyTextView is checked first and is the one
    // reported.
    missingId: {
      id = R.id.bodyTextView;
      // findChildViewById searches the views under the root, and its generic result is cast to
      // TextView on assignment. A view of another class with this id therefore fails with
      // ClassCastException rather than reaching the missing-view message.
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.doneButton;
      Button doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.expiryTextView;
      TextView expiryTextView = ViewBindings.findChildViewById(rootView, id);
      if (expiryTextView == null) {
        break missingId;
      }

      id = R.id.headerIconImageView;
      ImageView headerIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (headerIconImageView == null) {
        break missingId;
      }

      id = R.id.linkRow;
      LinearLayout linkRow = ViewBindings.findChildViewById(rootView, id);
      if (linkRow == null) {
        break missingId;
      }

      id = R.id.linkTitleTextView;
      TextView linkTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (linkTitleTextView == null) {
        break missingId;
      }

      id = R.id.linkValueTextView;
      TextView linkValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (linkValueTextView == null) {
        break missingId;
      }

      id = R.id.ownershipNoteTextView;
      TextView ownershipNoteTextView = ViewBindings.findChildViewById(rootView, id);
      if (ownershipNoteTextView == null) {
        break missingId;
      }

      id = R.id.qrContainer;
      FrameLayout qrContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrContainer == null) {
        break missingId;
      }

      id = R.id.qrImageView;
      ImageView qrImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrImageView == null) {
        break missingId;
      }

      id = R.id.revokeButton;
      AppCompatButton revokeButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups return non-null. The LinearLayout cast of the root
      // happens last, so a root of another type fails here with ClassCastException.
      return new ActivityInviteShareBinding((LinearLayout) rootView, bodyTextView, doneButton,
          expiryTextView, headerIconImageView, linkRow, linkTitleTextView, linkValueTextView,
          ownershipNoteTextView, qrContainer, qrImageView, revokeButton, shareButton, toolbar);
    }
    // The resource name has the form package:type/entry. A missing qrImageView, for example, gives
    // "Missing required view with ID: io.brivenia.bondapp:id/qrImageView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
