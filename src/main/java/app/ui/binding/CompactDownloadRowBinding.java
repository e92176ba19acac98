/*
 * Holds typed references to the children of one inflated download row, so callers can reach them
 * without repeating ID lookups. The static bind method is the only way to get an instance. It
 * searches for each required child ID in a fixed order and stops at the first one it cannot find.
 * If every child is found, it passes them all to the private constructor. Otherwise it throws a
 * NullPointerException that names the missing resource. The root LinearLayout is also stored as
 * footer, so both refer to one view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.FitRowLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.viewbinding.ViewBindings;

public final class CompactDownloadRowBinding {
    /**
     * Private, unlike the child fields; callers reach the row's top view through getRoot.
     */
    private final LinearLayout root;

    @NonNull public final LinearLayout contentRow;
    @NonNull public final FitRowLayout fitRow;
    @NonNull public final LinearProgressIndicator progressBar;
    @NonNull public final MaterialButton primaryButton;
    @NonNull public final MaterialButton secondaryButton;
    @NonNull public final MaterialButton tertiaryButton;
    /**
     * Filled with the root itself rather than a looked-up child, so footer and getRoot() return
     * the same LinearLayout.
     */
    @NonNull public final LinearLayout footer;
    @NonNull public final CheckBox selectionBox;
    @NonNull public final TextView titleText;
    @NonNull public final TextView subtitleText;

    /**
     * Called only from bind, after every lookup has returned non-null; it just stores the
     * references.
     */
    private CompactDownloadRowBinding(
        @NonNull LinearLayout root,
        @NonNull LinearLayout contentRow,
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

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static CompactDownloadRowBinding bind(@NonNull View view) {
        // ID of the view being looked up, reported if it is missing
        int missingId = R.id.contentRow;
        // findChildViewById is generic, so the target type is taken from the variable; a child
        // with this ID but another class fails with ClassCastException here instead of yielding
        // null.
        LinearLayout contentRow = ViewBindings.findChildViewById(view, R.id.contentRow);
        if (contentRow != null) {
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
                                // Reached only after the first six children were found; a bound
                                // view that is not a LinearLayout throws ClassCastException here,
                                // not the missing-view error.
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
                                            // root is passed twice, once as the root and once in
                                            // the footer position.
                                            return new CompactDownloadRowBinding(root, contentRow, fitRow, progressBar, primaryButton, secondaryButton, tertiaryButton, root, selectionBox, titleText, subtitleText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // missingId still holds the ID assigned just before the failed lookup. For example, with
        // contentRow and fitRow present but progressBar absent, it is R.id.progressBar and later
        // IDs are never searched.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
