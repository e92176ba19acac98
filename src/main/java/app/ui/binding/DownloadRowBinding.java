/*
 * Wraps an inflated download row that has an icon, a details row and an action row, and exposes
 * each required child as a typed public field. bind does all the work: it resolves the children
 * one by one in a fixed nested order. A single null result stops the search and raises a
 * NullPointerException carrying that child's resource name. Only when all of them are present does
 * it call the private constructor. No separate footer child is looked up; the root LinearLayout
 * fills that field as well as getRoot.
 */
package app.ui.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.FitRowLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.viewbinding.ViewBindings;

public final class DownloadRowBinding {
    /**
     * The bound view itself, kept private and exposed through getRoot; footer holds the same
     * reference.
     */
    private final LinearLayout root;

    @NonNull public final LinearLayout contentRow;
    @NonNull public final LinearLayout detailsRow;
    @NonNull public final ImageView iconView;
    @NonNull public final LinearLayout actionRow;
    @NonNull public final FitRowLayout fitRow;
    @NonNull public final LinearProgressIndicator progressBar;
    @NonNull public final MaterialButton primaryButton;
    @NonNull public final MaterialButton secondaryButton;
    @NonNull public final MaterialButton tertiaryButton;
    /**
     * Not searched for: bind supplies the root here, so changing footer's layout params or
     * visibility changes the whole row.
     */
    @NonNull public final LinearLayout footer;
    @NonNull public final CheckBox selectionBox;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;

    /**
     * Reachable only through bind, which checks every argument for null first; the body only
     * copies references.
     */
    private DownloadRowBinding(
        @NonNull LinearLayout root,
        @NonNull LinearLayout contentRow,
        @NonNull LinearLayout detailsRow,
        @NonNull ImageView iconView,
        @NonNull LinearLayout actionRow,
        @NonNull FitRowLayout fitRow,
        @NonNull LinearProgressIndicator progressBar,
        @NonNull MaterialButton primaryButton,
        @NonNull MaterialButton secondaryButton,
        @NonNull MaterialButton tertiaryButton,
        @NonNull LinearLayout footer,
        @NonNull CheckBox selectionBox,
        @NonNull TextView titleText,
        @NonNull TextView subtitleText
    ) {
        this.root = root;
        this.contentRow = contentRow;
        this.detailsRow = detailsRow;
        this.iconView = iconView;
        this.actionRow = actionRow;
        this.fitRow = fitRow;
        this.progressBar = progressBar;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
        this.footer = footer;
        this.selectionBox = selectionBox;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Returns the exact object also held in footer.
     */
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static DownloadRowBinding bind(@NonNull View view) {
        // ID of the view being looked up, reported if it is missing
        int missingId = R.id.contentRow;
        // The result type is inferred from the declared variable; if the child with this ID is a
        // different class, the assignment throws ClassCastException instead of returning null.
        LinearLayout contentRow = ViewBindings.findChildViewById(view, R.id.contentRow);
        if (contentRow != null) {
            missingId = R.id.detailsRow;
            LinearLayout detailsRow = ViewBindings.findChildViewById(view, R.id.detailsRow);
            if (detailsRow != null) {
                missingId = R.id.iconView;
                ImageView iconView = ViewBindings.findChildViewById(view, R.id.iconView);
                if (iconView != null) {
                    missingId = R.id.actionRow;
                    LinearLayout actionRow = ViewBindings.findChildViewById(view, R.id.actionRow);
                    if (actionRow != null) {
                        missingId = R.id.fitRow;
                        FitRowLayout fitRow = ViewBindings.findChildViewById(view, R.id.fitRow);
                        if (fitRow != null) {
                            missingId = R.id.progressBar;
                            LinearProgressIndicator progressBar = ViewBindings.findChildViewById(view, R.id.progressBar);
                            if (progressBar != null) {
                                missingId = R.id.primaryButton;
                                MaterialButton primaryButton = ViewBindings.findChildViewById(view, R.id.primaryButton);
                                if (primaryButton != null) {
                                    missingId = R.id.secondaryButton;
                                    MaterialButton secondaryButton = ViewBindings.findChildViewById(view, R.id.secondaryButton);
                                    if (secondaryButton != null) {
                                        missingId = R.id.tertiaryButton;
                                        MaterialButton tertiaryButton = ViewBindings.findChildViewById(view, R.id.tertiaryButton);
                                        if (tertiaryButton != null) {
                                            // The cast runs only after nine children were found; a
                                            // bound view that is not a LinearLayout throws
                                            // ClassCastException at this point.
                                            LinearLayout root = (LinearLayout) view;
                                            missingId = R.id.selectionBox;
                                            CheckBox selectionBox = ViewBindings.findChildViewById(view, R.id.selectionBox);
                                            if (selectionBox != null) {
                                                missingId = R.id.titleText;
                                                TextView titleText = ViewBindings.findChildViewById(view, R.id.titleText);
                                                if (titleText != null) {
                                                    missingId = R.id.subtitleText;
                                                    TextView subtitleText = ViewBindings.findChildViewById(view, R.id.subtitleText);
                                                    if (subtitleText != null) {
                                                        // root is given twice, as the root and again as the
                                                        // footer argument.
                                                        return new DownloadRowBinding(root, contentRow, detailsRow, iconView, actionRow, fitRow, progressBar, primaryButton, secondaryButton, tertiaryButton, root, selectionBox, titleText, subtitleText);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed check. For example, if contentRow and detailsRow exist but
        // iconView does not, missingId is R.id.iconView and the remaining nine IDs are never
        // searched. getResourceName expands the integer ID to its resource name for the message.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
