/*
 * Binds the views of one layout, rooted at a LinearLayout, to typed final fields, among them a
 * SearchBarView and a SwipeRefreshLayout. Both inflate overloads end in bind, which looks up nine
 * descendants by id in a fixed order and throws at the first absent one, so a returned binding has
 * every field set. rootView_ and the public rootView hold the same root.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.SearchBarView;

public final class ActivityHomeListBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes this same object to the public rootView field too.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final TextView currentHomeAddressTextView;

  @NonNull
  public final LinearLayout currentHomeHeader;

  @NonNull
  public final TextView currentHomeNameTextView;

  @NonNull
  public final Button newHomeButton;

  @NonNull
  public final TextView otherHomesHeader;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Comes from casting the root itself rather than from an id lookup.
   */
  @NonNull
  public final LinearLayout rootView;

  /**
   * Typed as the app's own SearchBarView, so the layout's view with this id must be that class or
   * a subclass.
   */
  @NonNull
  public final SearchBarView searchBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, after each lookup has been checked for null.
   */
  private ActivityHomeListBinding(@NonNull LinearLayout rootView_,
      @NonNull TextView currentHomeAddressTextView, @NonNull LinearLayout currentHomeHeader,
      @NonNull TextView currentHomeNameTextView, @NonNull Button newHomeButton,
      @NonNull TextView otherHomesHeader, @NonNull RecyclerView recyclerView,
      @NonNull LinearLayout rootView, @NonNull SearchBarView searchBar,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull Toolbar toolbar) {
    this.rootView_ = rootView_;
    this.currentHomeAddressTextView = currentHomeAddressTextView;
    this.currentHomeHeader = currentHomeHeader;
    this.currentHomeNameTextView = currentHomeNameTextView;
    this.newHomeButton = newHomeButton;
    this.otherHomesHeader = otherHomesHeader;
    this.recyclerView = recyclerView;
    this.rootView = rootView;
    this.searchBar = searchBar;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityHomeListBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the views with no parent, so the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false in this call so that the inflater returns the inflated top view,
    // not the parent; the parent is used only for the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_home_list, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id tracks the lookup in progress. For example, if the first five views are found but
    // recyclerView is not, the break leaves id equal to the recyclerView id, and the thrown
    // message names that view.
    missingId: {
      id = R.id.currentHomeAddressTextView;
      TextView currentHomeAddressTextView = ViewBindings.findChildViewById(rootView, id);
      if (currentHomeAddressTextView == null) {
        break missingId;
      }

      id = R.id.currentHomeHeader;
      LinearLayout currentHomeHeader = ViewBindings.findChildViewById(rootView, id);
      if (currentHomeHeader == null) {
        break missingId;
      }

      id = R.id.currentHomeNameTextView;
      TextView currentHomeNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (currentHomeNameTextView == null) {
        break missingId;
      }

      id = R.id.newHomeButton;
      Button newHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (newHomeButton == null) {
        break missingId;
      }

      id = R.id.otherHomesHeader;
      TextView otherHomesHeader = ViewBindings.findChildViewById(rootView, id);
      if (otherHomesHeader == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException, after six lookups
      // and before searchBar is looked up.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.searchBar;
      // The lookup's result is cast to SearchBarView on assignment, so a view of some other class
      // under this id throws ClassCastException, not the missing-view exception.
      SearchBarView searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all nine lookups returned non-null views.
      return new ActivityHomeListBinding((LinearLayout) rootView, currentHomeAddressTextView,
          currentHomeHeader, currentHomeNameTextView, newHomeButton, otherHomesHeader, recyclerView,
          rootLayout, searchBar, swipeRefreshLayout, toolbar);
    }
    // The numeric id is turned into its full resource name so the message shows which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
