/*
 * Binds a RelativeLayout screen that holds one included player panel. inflate builds the layout
 * unattached, adds it to the parent if asked, and calls bind. bind finds the included view by id
 * and lets PlayerLayoutBinding.bind check the panel's own children. It then casts the root. A
 * missing include fails first, with a NullPointerException naming its id.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

/**
 * Binding for a layout whose only required child is an included panel.
 */
public final class WatchScreenBinding {

    private final RelativeLayout rootView;
    public final PlayerLayoutBinding includedPanel;

    /**
     * This is the root view under a second name; it and getRoot() return the same object.
     */
    public final RelativeLayout contentView;

    private WatchScreenBinding(RelativeLayout rootView, PlayerLayoutBinding includedPanel,
                              RelativeLayout contentView) {
        this.rootView = rootView;
        this.includedPanel = includedPanel;
        this.contentView = contentView;
    }

    @NonNull
    public static WatchScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflater creates no layout params from the root's layout
        // attributes, and the view is never attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatchScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent needs a non-null parent; a null parent makes addView throw.
        View view = inflater.inflate(R.layout.binding_container2, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static WatchScreenBinding bind(@NonNull View view) {
        View included = ViewBindings.findChildViewById(view, R.id.secondary_button_0449);
        if (included == null) {
            String name = view.getResources().getResourceName(R.id.secondary_button_0449);
            throw new NullPointerException("Missing required view with ID: ".concat(name));
        }
        // Missing children of the panel are reported by the panel's own bind, not by the check
        // above.
        PlayerLayoutBinding includedPanel = PlayerLayoutBinding.bind(included);
        // The cast comes after the panel is bound, so a panel error is reported before a
        // ClassCastException for a root that is not a RelativeLayout.
        RelativeLayout contentView = (RelativeLayout) view;
        return new WatchScreenBinding((RelativeLayout) view, includedPanel, contentView);
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }
}
