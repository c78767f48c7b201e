/*
 * Binds a search bar whose layout is inflated straight into a caller-supplied parent rather than
 * into a standalone root. The parent therefore becomes the binding's root, and bind looks up the
 * SearchView beneath it.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ViewSearchBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final SearchView searchView;

  private ViewSearchBarBinding(@NonNull View rootView, @NonNull SearchView searchView) {
    this.rootView = rootView;
    this.searchView = searchView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The inflater attaches the layout's contents to parent, and bind(parent) then finds the
   * SearchView among parent's children. The explicit null check makes a null parent fail with a
   * named exception before inflation starts.
   */
  @NonNull
  public static ViewSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_search_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewSearchBarBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      return new ViewSearchBarBinding(rootView, searchView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
