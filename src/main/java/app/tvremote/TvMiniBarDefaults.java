/*
 * Static fallbacks that match TvMiniBarHost's default methods: no container or anchor, zero inset
 * and spacing, and a visible panel. Each one ignores its host argument.
 */
package app.tvremote;

import android.view.View;
import android.widget.FrameLayout;

public abstract class TvMiniBarDefaults {

    public static FrameLayout defaultContainer(TvMiniBar.TvMiniBarHost host) {
        return null;
    }

    public static View defaultAnchorView(TvMiniBar.TvMiniBarHost host) {
        return null;
    }

    public static int defaultStartInset(TvMiniBar.TvMiniBarHost host) {
        return 0;
    }

    public static int defaultBottomSpacing(TvMiniBar.TvMiniBarHost host) {
        return 0;
    }

    public static boolean defaultPanelVisible(TvMiniBar.TvMiniBarHost host) {
        return true;
    }
}
