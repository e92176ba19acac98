/*
 * Wraps the overlay-container layout in typed view references: inflate builds the view tree and
 * passes its root to bind, which looks up each required child by ID and either returns the binding
 * or throws naming the missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenledor.android.R;

import androidx.viewbinding.ViewBindings;

public final class ContainerBinding {
    private final FrameLayout rootView;

    public final FrameLayout headerFrame;

    /**
     * Same object as the root view: the lookups search only below the root, so bind casts the root
     * instead of searching for it.
     */
    public final FrameLayout bodyFrame;

    public final View footerView;

    private ContainerBinding(FrameLayout rootView, FrameLayout headerFrame, FrameLayout bodyFrame,
            View footerView) {
        this.rootView = rootView;
        this.headerFrame = headerFrame;
        this.bodyFrame = bodyFrame;
        this.footerView = footerView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContainerBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attach stays false so the parent only supplies layout params; attachToParent true with a
        // null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_overlay_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContainerBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.header_frame;
            FrameLayout headerFrame = ViewBindings.findChildViewById(rootView, id);
            if (headerFrame == null) {
                break missingId;
            }

            FrameLayout bodyFrame = (FrameLayout) rootView;
            id = R.id.footer_view;
            View footerView = ViewBindings.findChildViewById(rootView, id);
            if (footerView == null) {
                break missingId;
            }

            return new ContainerBinding((FrameLayout) rootView, headerFrame, bodyFrame, footerView);
        }
        // id still holds the ID last tried, so a missing footer_view is reported as footer_view
        // even though header_frame was found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
