package app.player.menu;

import app.links.LinkItem;
import app.links.StreamSelector;

import com.zenledor.android.feature.links.LinkSelection;
import com.zenledor.android.feature.watch.WatchSections;

/**
 * The screen that owns the current link: it lists the other links of the title for the quality
 * picker and switches playback to the one picked.
 */
public interface LinkSelectionListener {

    /** Answers with the links of the title, split into sections. */
    void requestLinkChoice(Callback callback);

    /** Leaves the player for the links screen. */
    void onBackToLinks();

    /** Switches playback to the picked link. */
    void onPlaybackStatus(LinkItem item);

    /** The recommended server among the sections, or null. */
    LinkSelection.Candidate createLinkRouter(WatchSections sections);

    /** Ranks of the servers, from the speed test. */
    StreamSelector.RankLookup getPlaybackMode();

    interface Callback {
        /** The links cannot be listed now. */
        void onUnavailable();

        void onSections(WatchSections sections);
    }
}
