/*
 * Binds the home navigation title views, a chevron image, a home image and a title, which are
 * inflated directly into a parent the caller supplies. Unlike a layout with its own root, inflate
 * adds the layout's views into that parent and then binds the parent itself, so getRoot returns
 * the caller's container. bind then checks that all three children are present before returning.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewHomeNavigationTitleBinding implements ViewBinding {
  /**
   * Typed as a plain View because the root is whatever container the views were added to, not a
   * view from this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView chevronImageView;

  @NonNull
  public final ImageView homeImageView;

  @NonNull
  public final TextView titleTextView;

  private ViewHomeNavigationTitleBinding(@NonNull View rootView,
      @NonNull ImageView chevronImageView, @NonNull ImageView homeImageView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.chevronImageView = chevronImageView;
    this.homeImageView = homeImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Takes only a required parent, with no attach flag; the layout's views always go into that
   * parent.
   */
  @NonNull
  public static ViewHomeNavigationTitleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check means a null parent fails here with the name "parent" instead of inside
    // the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, the two-argument inflate adds the inflated views into parent, so the
    // lookups below find them under parent.
    inflater.inflate(R.layout.view_home_navigation_title, parent);
    // Binds parent rather than the inflater's return value, so the stored root is the caller's
    // container.
    return bind(parent);
  }

  @NonNull
  public static ViewHomeNavigationTitleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Stops at the first absent view in chevron, home, title order, leaving id set to that view's
    // resource id.
    missingId: {
      id = R.id.chevronImageView;
      ImageView chevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (chevronImageView == null) {
        break missingId;
      }

      id = R.id.homeImageView;
      ImageView homeImageView = ViewBindings.findChildViewById(rootView, id);
      if (homeImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // No cast is needed, since the root is kept as a plain View.
      return new ViewHomeNavigationTitleBinding(rootView, chevronImageView, homeImageView,
          titleTextView);
    }
    // The resource name of the missing id goes into the message, so the failure identifies which
    // of the three views is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
