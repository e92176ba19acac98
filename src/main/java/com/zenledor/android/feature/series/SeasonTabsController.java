/*
 * Builds one tab per season in a horizontal strip, marks the selected tab and scrolls it into
 * view. A click only forwards its index to the listener, so the highlight changes when the caller
 * binds again with the new index. Tabs are re-inflated only when the season count changes, while
 * labels and selection are refreshed on every bind.
 */
package com.zenledor.android.feature.series;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledor.android.R;
import app.util.TextFormatter;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.List;

public final class SeasonTabsController {
    public interface SeasonTabListener {
        void onSeasonSelected(int index);
    }

    private final HorizontalScrollView scrollView;
    private final LinearLayout tabContainer;
    private final SeasonTabListener listener;
    /**
     * Index of the tab last scrolled to; -1 before any bind.
     */
    private int selectedIndex = -1;

    public SeasonTabsController(HorizontalScrollView scrollView,
                                LinearLayout tabContainer,
                                SeasonTabListener listener) {
        this.scrollView = scrollView;
        this.tabContainer = tabContainer;
        this.listener = listener;
    }

    public void bind(List<SeasonRef> seasons, int selectedIndex) {
        boolean changed = false;
        // Tabs are reused when the count matches, so different seasons of the same count only get
        // new labels and click indexes stay valid.
        if (tabContainer.getChildCount() != seasons.size()) {
            changed = true;
            tabContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(tabContainer.getContext());
            for (int i = 0; i < seasons.size(); i++) {
                TextView tab = (TextView) inflater.inflate(R.layout.item_season_tab, tabContainer, false);
                final int index = i;
                tab.setOnClickListener(v -> onTabClicked(index, v));
                tabContainer.addView(tab);
            }
        }

        for (int i = 0; i < seasons.size(); i++) {
            TextView tab = (TextView) tabContainer.getChildAt(i);
            tab.setText(seasonLabel(tab, seasons.get(i)));
            tab.setSelected(i == selectedIndex);
        }

        // Scrolls only when tabs were rebuilt or the selection moved, so repeated binds with the
        // same state leave a user's manual scroll alone.
        if (changed || this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            scrollToSelected(selectedIndex);
        }
    }

    private void onTabClicked(int index, View view) {
        listener.onSeasonSelected(index);
    }

    // Scrolls just enough after the next layout pass to bring the selected tab into view.
    private void scrollToSelected(int index) {
        // Waits for the next layout so child positions reflect any tabs that were just added.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the listener acts on a single layout pass only.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (index < 0 || index >= tabContainer.getChildCount()) return;
                View selected = tabContainer.getChildAt(index);
                // minX puts the tab's left edge at the left padding and maxX puts its right edge
                // at the right padding; the clamp keeps the current scroll when the tab is already
                // visible. For example, a tab at 500–700 in a view 400 wide with zero padding:
                // scroll 0 becomes 300, while scroll 400 stays 400.
                int minX = tabContainer.getLeft() + selected.getLeft() - scrollView.getPaddingLeft();
                int maxX = tabContainer.getLeft() + selected.getRight() + scrollView.getPaddingRight() - scrollView.getWidth();
                scrollView.scrollTo(Math.max(Math.min(scrollView.getScrollX(), minX), maxX), 0);
            }
        });
        // Forces a layout pass so the listener fires even when nothing else changed.
        scrollView.requestLayout();
    }

    private static String seasonLabel(TextView anchor, SeasonRef season) {
        // A positive number uses the formatted season string; otherwise the title is used, or an
        // empty string when there is no title.
        if (season.number > 0) {
            return anchor.getContext().getString(R.string.season_tab, TextFormatter.formatNumber(season.number));
        }
        return season.title != null ? season.title : "";
    }
}
