/*
 * Wraps the search-results layout in typed view references. inflate builds the tree and passes its
 * root to bind, which looks up twenty-four required children by ID in a fixed order. It wraps the
 * views at sort_panel and footer_panel in nested InfoTextBinding and DownloadRowBinding objects,
 * then returns the binding or throws naming the first missing ID. bind only records references and
 * sets no state on any view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.DownloadsButton;
import com.google.android.material.chip.Chip;

import androidx.viewbinding.ViewBindings;

public final class SearchResultsBinding {
    /**
     * Cast from the view passed to bind after all lookups succeed, so the layout's root must be a
     * FrameLayout; the lookups search only below it.
     */
    private final FrameLayout rootView;

    public final TextView headerText;

    /**
     * The four chips are separate required lookups: a layout with only three chips fails bind with
     * a message naming chip_fourth.
     */
    public final Chip chipFirst;

    public final Chip chipSecond;

    public final Chip chipThird;

    public final Chip chipFourth;

    public final TextView resultCountText;

    /**
     * Custom view type from the app's core UI package; a view of another type at downloads_button
     * throws ClassCastException at assignment instead of the missing-ID error.
     */
    public final DownloadsButton downloadsButton;

    public final TextView emptyMessage;

    /**
     * Filled from scroll_container, a vertical ScrollView; chipScroll is a separate
     * HorizontalScrollView at chip_scroll.
     */
    public final ScrollView scrollContainer;

    public final TextView titleText;

    public final ImageView posterImage;

    public final TextView subtitleText;

    /**
     * Nested binding over the view at sort_panel; its inner children are reached through it rather
     * than through fields of this class.
     */
    public final InfoTextBinding sortPanel;

    public final LinearLayout chipRow;

    public final HorizontalScrollView chipScroll;

    /**
     * Bound as found; no adapter or layout manager is set here.
     */
    public final RecyclerView resultsList;

    public final ProgressBar loadingIndicator;

    public final TextView captionText;

    public final ImageView backdropImage;

    /**
     * Nested binding over the view at footer_panel, created only after that view is found.
     */
    public final DownloadRowBinding footerPanel;

    public final TextView footerText;

    public final LinearLayout footerRow;

    /**
     * Found by ID below the root like any other view; bind does not install it as an action bar.
     */
    public final Toolbar toolbar;

    public final ImageView badgeImage;

    private SearchResultsBinding(FrameLayout rootView, TextView headerText, Chip chipFirst,
            Chip chipSecond, Chip chipThird, Chip chipFourth, TextView resultCountText,
            DownloadsButton downloadsButton, TextView emptyMessage, ScrollView scrollContainer,
            TextView titleText, ImageView posterImage, TextView subtitleText, InfoTextBinding sortPanel,
            LinearLayout chipRow, HorizontalScrollView chipScroll, RecyclerView resultsList,
            ProgressBar loadingIndicator, TextView captionText, ImageView backdropImage,
            DownloadRowBinding footerPanel, TextView footerText, LinearLayout footerRow,
            Toolbar toolbar, ImageView badgeImage) {
        this.rootView = rootView;
        this.headerText = headerText;
        this.chipFirst = chipFirst;
        this.chipSecond = chipSecond;
        this.chipThird = chipThird;
        this.chipFourth = chipFourth;
        this.resultCountText = resultCountText;
        this.downloadsButton = downloadsButton;
        this.emptyMessage = emptyMessage;
        this.scrollContainer = scrollContainer;
        this.titleText = titleText;
        this.posterImage = posterImage;
        this.subtitleText = subtitleText;
        this.sortPanel = sortPanel;
        this.chipRow = chipRow;
        this.chipScroll = chipScroll;
        this.resultsList = resultsList;
        this.loadingIndicator = loadingIndicator;
        this.captionText = captionText;
        this.backdropImage = backdropImage;
        this.footerPanel = footerPanel;
        this.footerText = footerText;
        this.footerRow = footerRow;
        this.toolbar = toolbar;
        this.badgeImage = badgeImage;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so nothing is attached and no parent supplies layout params.
     */
    public static SearchResultsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SearchResultsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; the view is added below, so attachToParent
        // true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_search_results, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SearchResultsBinding bind(View rootView) {
        // Declared outside the labeled block so its value survives a break and names the failed
        // lookup.
        int id;
        // Every lookup sets id before searching; skipping that in a new lookup would make its
        // failure report the previous ID.
        missingId: {
            id = R.id.header_text;
            TextView headerText = ViewBindings.findChildViewById(rootView, id);
            if (headerText == null) {
                break missingId;
            }
            id = R.id.chip_first;
            Chip chipFirst = ViewBindings.findChildViewById(rootView, id);
            if (chipFirst == null) {
                break missingId;
            }
            id = R.id.chip_second;
            Chip chipSecond = ViewBindings.findChildViewById(rootView, id);
            if (chipSecond == null) {
                break missingId;
            }
            id = R.id.chip_third;
            Chip chipThird = ViewBindings.findChildViewById(rootView, id);
            if (chipThird == null) {
                break missingId;
            }
            id = R.id.chip_fourth;
            Chip chipFourth = ViewBindings.findChildViewById(rootView, id);
            if (chipFourth == null) {
                break missingId;
            }
            id = R.id.result_count_text;
            TextView resultCountText = ViewBindings.findChildViewById(rootView, id);
            if (resultCountText == null) {
                break missingId;
            }
            id = R.id.downloads_button;
            DownloadsButton downloadsButton = ViewBindings.findChildViewById(rootView, id);
            if (downloadsButton == null) {
                break missingId;
            }
            id = R.id.empty_message;
            TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
            if (emptyMessage == null) {
                break missingId;
            }
            id = R.id.scroll_container;
            ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
            if (scrollContainer == null) {
                break missingId;
            }
            id = R.id.title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            id = R.id.poster_image;
            ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
            if (posterImage == null) {
                break missingId;
            }
            id = R.id.subtitle_text;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }
            // Looked up as a plain View because only the nested binding is kept; the null check
            // comes before InfoTextBinding.bind, so a missing panel is reported as sort_panel.
            id = R.id.sort_panel;
            View sortPanel = ViewBindings.findChildViewById(rootView, id);
            if (sortPanel == null) {
                break missingId;
            }
            InfoTextBinding binding_sortPanel = InfoTextBinding.bind(sortPanel);
            id = R.id.chip_row;
            LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
            if (chipRow == null) {
                break missingId;
            }
            id = R.id.chip_scroll;
            HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
            if (chipScroll == null) {
                break missingId;
            }
            id = R.id.results_list;
            RecyclerView resultsList = ViewBindings.findChildViewById(rootView, id);
            if (resultsList == null) {
                break missingId;
            }
            // The progress bar is required like every other view, so a layout without
            // loading_indicator cannot be bound.
            id = R.id.loading_indicator;
            ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadingIndicator == null) {
                break missingId;
            }
            id = R.id.caption_text;
            TextView captionText = ViewBindings.findChildViewById(rootView, id);
            if (captionText == null) {
                break missingId;
            }
            id = R.id.backdrop_image;
            ImageView backdropImage = ViewBindings.findChildViewById(rootView, id);
            if (backdropImage == null) {
                break missingId;
            }
            id = R.id.footer_panel;
            View footerPanel = ViewBindings.findChildViewById(rootView, id);
            if (footerPanel == null) {
                break missingId;
            }
            // Any exception from DownloadRowBinding.bind leaves this method unchanged, since bind
            // catches nothing; the footer lookups after it are then never made.
            DownloadRowBinding binding_footerPanel = DownloadRowBinding.bind(footerPanel);
            id = R.id.footer_text;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }
            id = R.id.footer_row;
            LinearLayout footerRow = ViewBindings.findChildViewById(rootView, id);
            if (footerRow == null) {
                break missingId;
            }
            // Searches only this layout's tree, so a toolbar with the same ID elsewhere in the
            // activity is not found.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            // Last required lookup; a failure here means all twenty-three earlier IDs were found.
            id = R.id.badge_image;
            ImageView badgeImage = ViewBindings.findChildViewById(rootView, id);
            if (badgeImage == null) {
                break missingId;
            }

            // Reached only when all twenty-four lookups succeeded, so no field of a returned
            // binding is null.
            return new SearchResultsBinding((FrameLayout) rootView, headerText, chipFirst, chipSecond,
                    chipThird, chipFourth, resultCountText, downloadsButton, emptyMessage,
                    scrollContainer, titleText, posterImage, subtitleText, binding_sortPanel, chipRow,
                    chipScroll, resultsList, loadingIndicator, captionText, backdropImage,
                    binding_footerPanel, footerText, footerRow, toolbar, badgeImage);
        }
        // Converts the numeric ID into its full resource name for the message; with both
        // chip_first and results_list missing, only chip_first is named, because checking stops at
        // the first failure.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
