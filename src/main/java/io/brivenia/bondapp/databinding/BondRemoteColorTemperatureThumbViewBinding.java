/*
 * Binds the bond_remote_color_temperature_thumb_view layout. Every inflation goes through bind,
 * which treats the root as a ConstraintLayout and requires one descendant, the progress bar. A
 * missing progress bar aborts with a NullPointerException naming its resource ID, rather than
 * returning a partial binding.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class BondRemoteColorTemperatureThumbViewBinding implements ViewBinding {
    
    private final ConstraintLayout rootView;
    
    /**
     * Alias of the root view, not a separate child: bind assigns the cast root to it.
     */
    public final ConstraintLayout actionButtonContainer;
    
    public final ProgressBar progressBar;
    
    private BondRemoteColorTemperatureThumbViewBinding(ConstraintLayout rootView, ConstraintLayout actionButtonContainer, ProgressBar progressBar) {
        this.rootView = rootView;
        this.actionButtonContainer = actionButtonContainer;
        this.progressBar = progressBar;
    }
    
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static BondRemoteColorTemperatureThumbViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    public static BondRemoteColorTemperatureThumbViewBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // parent is passed only so the root gets matching layout params; if attaching is
        // requested, it happens through the explicit addView below.
        View root = inflater.inflate(R.layout.bond_remote_color_temperature_thumb_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static BondRemoteColorTemperatureThumbViewBinding bind(View rootView) {
        int id;
        missingId: {
            // A root of another type throws ClassCastException here, before the progress bar
            // lookup.
            ConstraintLayout actionButtonContainer = (ConstraintLayout) rootView;
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            return new BondRemoteColorTemperatureThumbViewBinding((ConstraintLayout) rootView, actionButtonContainer, progressBar);
        }
        // The only way here is a missing progressBar, since it is the sole lookup. getResourceName
        // turns the int ID into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
