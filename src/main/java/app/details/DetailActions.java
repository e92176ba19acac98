/*
 * Defines the detail-screen actions, each flagged as icon-only or text, and builds the ordered
 * action list for one title.
 */
package app.details;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailActions {

    public enum DetailAction {
        PLAY(false),
        EPISODES(false),
        LINKS(false),
        FAVORITE(true),
        TRAILER(true),
        COMMENTS(true),
        MORE(false);

        public final boolean iconOnly;

        DetailAction(boolean iconOnly) {
            this.iconOnly = iconOnly;
        }
    }

    /**
     * PLAY and LINKS appear for non-series titles and for series with watch providers, with
     * EPISODES between them for series. FAVORITE, COMMENTS and MORE are always added, and TRAILER
     * only when there is one. For example, a series without providers but with a trailer gets
     * FAVORITE, TRAILER, COMMENTS, MORE.
     */
    public static List buildActions(boolean isSeries, boolean hasWatchProviders, boolean hasTrailer) {
        List actions = new ArrayList(7);
        if (!isSeries || hasWatchProviders) {
            actions.add(
                    DetailAction.PLAY
            );
            if (isSeries) {
                actions.add(
                        DetailAction.EPISODES
                );
            }
            actions.add(
                    DetailAction.LINKS
            );
        }
        actions.add(
                DetailAction.FAVORITE
        );
        if (hasTrailer) {
            actions.add(
                    DetailAction.TRAILER
            );
        }
        actions.add(
                DetailAction.COMMENTS
        );
        actions.add(
                DetailAction.MORE
        );
        return actions;
    }
}
