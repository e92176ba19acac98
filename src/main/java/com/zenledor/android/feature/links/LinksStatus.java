/*
 * Maps a LinksViewState to a status. ERROR is for a failed load, NO_LINKS for a ready load with no
 * links, and FILTERED when the filter hides them all. NONE covers everything else, including
 * loading.
 */
package com.zenledor.android.feature.links;

public enum LinksStatus {
    NONE,
    ERROR,
    NO_LINKS,
    FILTERED;

    public static LinksStatus fromState(LinksViewState state) {
        if (state.state == LinksViewState.LoadState.ERROR) {
            return ERROR;
        }
        if (state.state != LinksViewState.LoadState.READY) {
            return NONE;
        }
        if (state.allLinks.isEmpty()) {
            return NO_LINKS;
        }
        if (state.visibleLinks.isEmpty()) {
            return FILTERED;
        }
        return NONE;
    }
}
