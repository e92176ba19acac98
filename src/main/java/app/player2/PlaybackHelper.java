/*
 * Configuration hook for a player host and an HDR flag; it currently does nothing.
 */
package app.player2;

import com.zenledor.android.feature.player.PlayerPresenter;

public abstract class PlaybackHelper {
    public static void configure(PlayerPresenter.PlayerHost host, boolean hdr) {
        // No-op.
    }
}
