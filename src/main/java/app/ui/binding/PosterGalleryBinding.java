/*
 * Wraps the poster-gallery layout in typed view references. inflate builds the tree and passes its
 * root to bind, which looks up children by ID in a fixed order and wraps the info_panel view in a
 * nested LoginFormBinding. It then returns the binding, or throws at the first required ID it
 * cannot find. Every directly looked-up field except rightFrame is checked for null before the
 * binding is built.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zenledor.android.R;

import androidx.viewbinding.ViewBindings;

public final class PosterGalleryBinding {
    private final FrameLayout rootView;

    public final ImageView leftImage;

    public final FrameLayout leftFrame;

    public final ImageView rightImage;

    /**
     * May be null: bind looks it up without checking the result, so callers must test it before
     * use.
     */
    public final FrameLayout rightFrame;

    /**
     * Nested binding built by LoginFormBinding.bind over the view found at info_panel, giving
     * access to that panel's own children.
     */
    public final LoginFormBinding infoPanel;

    public final ScrollView contentScroll;

    /**
     * Same object as the root view, taken by casting rootView rather than by a lookup, since
     * lookups search only below the root.
     */
    public final FrameLayout contentFrame;

    private PosterGalleryBinding(FrameLayout rootView, ImageView leftImage, FrameLayout leftFrame,
            ImageView rightImage, FrameLayout rightFrame, LoginFormBinding infoPanel,
            ScrollView contentScroll, FrameLayout contentFrame) {
        this.rootView = rootView;
        this.leftImage = leftImage;
        this.leftFrame = leftFrame;
        this.rightImage = rightImage;
        this.rightFrame = rightFrame;
        this.infoPanel = infoPanel;
        this.contentScroll = contentScroll;
        this.contentFrame = contentFrame;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static PosterGalleryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static PosterGalleryBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent, if any, only supplies layout params; the view is added below, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_poster_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PosterGalleryBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.left_image;
            ImageView leftImage = ViewBindings.findChildViewById(rootView, id);
            if (leftImage == null) {
                break missingId;
            }
            id = R.id.left_frame;
            FrameLayout leftFrame = ViewBindings.findChildViewById(rootView, id);
            if (leftFrame == null) {
                break missingId;
            }
            id = R.id.right_image;
            ImageView rightImage = ViewBindings.findChildViewById(rootView, id);
            if (rightImage == null) {
                break missingId;
            }
            // Optional view: may be absent from some layout variants
            FrameLayout rightFrame = ViewBindings.findChildViewById(rootView, R.id.right_frame);
            // The optional lookup above leaves id unchanged, which is harmless only because it
            // never breaks; a break there would report right_image.
            id = R.id.info_panel;
            View infoPanel = ViewBindings.findChildViewById(rootView, id);
            if (infoPanel == null) {
                break missingId;
            }
            LoginFormBinding binding_infoPanel = LoginFormBinding.bind(infoPanel);
            id = R.id.content_scroll;
            ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
                break missingId;
            }

            FrameLayout contentFrame = (FrameLayout) rootView;

            return new PosterGalleryBinding((FrameLayout) rootView, leftImage, leftFrame, rightImage,
                    rightFrame, binding_infoPanel, contentScroll, contentFrame);
        }
        // Reports the first failure in lookup order: with left_image and right_image both missing,
        // the message names left_image.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
