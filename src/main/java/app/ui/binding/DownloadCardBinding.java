/*
 * Holds typed references to the views of a card layout whose root is a MaterialCardView. inflate
 * builds the layout without attaching it, adds it to the parent if asked, and hands it to bind.
 * bind looks up each required child in a fixed nested order. It then either builds the immutable
 * binding or throws a NullPointerException naming the first absent id. getRoot returns the same
 * card that the cardView field holds.
 */
package app.ui.binding;

import com.zenledor.android.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import androidx.viewbinding.ViewBindings;

/**
 * Binding for a poster card whose root is itself the card.
 */
public final class DownloadCardBinding {

    private final MaterialCardView rootView;
    public final ShapeableImageView posterImage;
    /**
     * Refers to the root view, so it and getRoot() are the same object.
     */
    public final MaterialCardView cardView;
    /**
     * Fields are named by role, not by the ids bind finds them under: progressTextView comes from
     * R.id.title_view_0177 and titleView from R.id.footer_text_0617, so check bind before matching
     * a field to an id.
     */
    public final ImageView primaryActionButton;
    public final TextView progressTextView;
    public final ImageView secondaryActionButton;
    public final TextView subtitleView;
    public final ProgressBar loadingBar;
    public final TextView statusView;
    public final TextView titleView;

    /**
     * Private, so instances come only from bind, after every child argument has been found
     * non-null.
     */
    private DownloadCardBinding(MaterialCardView rootView, ProgressBar loadingBar,
                               MaterialCardView cardView, TextView progressTextView, TextView subtitleView,
                               ShapeableImageView posterImage, ImageView primaryActionButton, ImageView secondaryActionButton,
                               TextView statusView, TextView titleView) {
        this.rootView = rootView;
        this.loadingBar = loadingBar;
        this.cardView = cardView;
        this.progressTextView = progressTextView;
        this.subtitleView = subtitleView;
        this.posterImage = posterImage;
        this.primaryActionButton = primaryActionButton;
        this.secondaryActionButton = secondaryActionButton;
        this.statusView = statusView;
        this.titleView = titleView;
    }

    @NonNull
    public static DownloadCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // Inflating with attachToParent false and adding the view by hand makes the returned view
        // the layout root rather than the parent, which bind needs because it casts that root to
        // MaterialCardView.
        View view = inflater.inflate(R.layout.binding_poster_card2, parent, false);
        // A true attachToParent with a null parent throws a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DownloadCardBinding bind(@NonNull View view) {
        // Starts as the loading bar's id because the outer check has no else. When the loading bar
        // is missing, this value is what gets reported.
        int id = R.id.loading_bar;
        // The loading bar is searched for first, so when it is missing its id is reported even if
        // other children are missing as well.
        ProgressBar loadingBar = ViewBindings.findChildViewById(view, R.id.loading_bar);
        if (loadingBar != null) {
            // The root is cast before any other child is looked up. A non-MaterialCardView root
            // therefore fails with a ClassCastException even if later children are missing too.
            MaterialCardView cardView = (MaterialCardView) view;
            // Each lookup runs only after the one before it succeeded, so at most one missing id
            // is found and the views after it are never searched.
            TextView progressTextView = ViewBindings.findChildViewById(view, R.id.title_view_0177);
            if (progressTextView != null) {
                TextView subtitleView = ViewBindings.findChildViewById(view, R.id.subtitle_view_0369);
                if (subtitleView != null) {
                    ShapeableImageView posterImage = ViewBindings.findChildViewById(view, R.id.poster_image_0454);
                    if (posterImage != null) {
                        ImageView primaryActionButton = ViewBindings.findChildViewById(view, R.id.badge_image_045c);
                        if (primaryActionButton != null) {
                            ImageView secondaryActionButton = ViewBindings.findChildViewById(view, R.id.play_image);
                            if (secondaryActionButton != null) {
                                TextView statusView = ViewBindings.findChildViewById(view, R.id.rating_view);
                                if (statusView != null) {
                                    TextView titleView = ViewBindings.findChildViewById(view, R.id.footer_text_0617);
                                    if (titleView != null) {
                                        return new DownloadCardBinding((MaterialCardView) view, loadingBar, cardView,
                                                progressTextView, subtitleView, posterImage, primaryActionButton, secondaryActionButton,
                                                statusView, titleView);
                                    }
                                    // Only reached when the last lookup fails; each else below
                                    // records its own missing id.
                                    id = R.id.footer_text_0617;
                                } else {
                                    id = R.id.rating_view;
                                }
                            } else {
                                id = R.id.play_image;
                            }
                        } else {
                            id = R.id.badge_image_045c;
                        }
                    } else {
                        id = R.id.poster_image_0454;
                    }
                } else {
                    id = R.id.subtitle_view_0369;
                }
            } else {
                id = R.id.title_view_0177;
            }
        }
        // Throws Resources.NotFoundException instead if the id is unknown to this view's
        // resources.
        String name = view.getResources().getResourceName(id);
        // getResourceName gives the package-qualified name of the id, so the message points to one
        // view of the layout.
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }
}
