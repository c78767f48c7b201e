/*
 * Holds direct references to the badge and three text views of the multiline routing item layout.
 * Both inflate overloads create the view tree from that layout and pass it to bind, which looks up
 * each child by id and fails fast if one is absent. bind also works on a view that was inflated
 * elsewhere.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.BadgeView;

public final class ItemMultilineRoutingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BadgeView badgeView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final TextView tertiaryTextView;

  @NonNull
  public final TextView titleTextView;

  private ItemMultilineRoutingBinding(@NonNull LinearLayout rootView,
      @NonNull BadgeView badgeView, @NonNull TextView subtitleTextView,
      @NonNull TextView tertiaryTextView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.badgeView = badgeView;
    this.subtitleTextView = subtitleTextView;
    this.tertiaryTextView = tertiaryTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMultilineRoutingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMultilineRoutingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and attaching happens below, so attachToParent
    // true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.item_multiline_routing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMultilineRoutingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the first missing view: for
    // example, R.id.titleTextView when only that view is absent.
    missingId: {
      id = R.id.badgeView;
      BadgeView badgeView = ViewBindings.findChildViewById(rootView, id);
      if (badgeView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.tertiaryTextView;
      TextView tertiaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryTextView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ItemMultilineRoutingBinding((LinearLayout) rootView, badgeView,
          subtitleTextView, tertiaryTextView, titleTextView);
    }
    // getResourceName expands the id into a full name such as io.brivenia.bondapp:id/badgeView for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
