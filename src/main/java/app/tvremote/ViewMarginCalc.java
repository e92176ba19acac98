package app.tvremote;

// this class will calculate the margins and padding of the views
abstract class ViewMarginCalc {

    // this method will calculate the bottom margin when the mini bar is visible and the panel is not visible
    static int overlayMargin(boolean visible, boolean panelVisible, int barHeight,
                             int gap, int footPx, int bottomInset) {
        // Example: bar 56, gap 4, no footer, inset 24 gives 56 + 8 + 24 = 88.
        if (!visible || panelVisible) return 0;
        return barHeight + gap * 2 + (footPx == 0 ? bottomInset : 0);
    }

    // this method will calculate the bottom margin when the mini bar is visible and the panel is visible
    static int bottomBarMargin(boolean visible, boolean panelVisible, int barHeight,
                               int gap, int footPx, int bottomInset) {
        // Single gap here: 56 + 4 + 24 = 84. A nonzero footer drops the inset from both results.
        if (!visible || !panelVisible) return 0;
        return barHeight + gap + (footPx == 0 ? bottomInset : 0);
    }
}
