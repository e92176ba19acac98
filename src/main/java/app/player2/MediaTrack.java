/*
 * Immutable description of a selectable media track, either from a remote source or a local file.
 * Factories fill defaults, and markSelected and withPosition return changed copies instead of
 * mutating.
 */
package app.player2;

import app.watch.StreamInfo;

import java.util.Collections;
import java.util.List;

public final class MediaTrack {
    public final String code;
    public final String id;
    public final boolean fromLocal;
    public final String name;
    public final Long position;
    public final boolean selected;
    public final StreamInfo source;
    public final List tracks;

    /**
     * Normalizes nulls: the name becomes "", the code "0" and the tracks an empty list. The id,
     * source and position may stay null.
     */
    private MediaTrack(String id, String name, String code, List tracks, boolean fromLocal, StreamInfo source, boolean selected, Long position) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.code = code == null ? "0" : code;
        this.tracks = tracks == null ? Collections.emptyList() : tracks;
        this.fromLocal = fromLocal;
        this.source = source;
        this.selected = selected;
        this.position = position;
    }

    public static MediaTrack create(String id, String name, String code, List tracks, StreamInfo source) {
        return new MediaTrack(id, name, code, tracks, false, source, false, null);
    }

    /**
     * Local tracks always get code "0", no source and no sub-tracks.
     */
    public static MediaTrack createLocal(String id, String name) {
        return new MediaTrack(id, name, "0", null, true, null, false, null);
    }

    /**
     * Returns a new instance; the receiver stays unselected.
     */
    public MediaTrack markSelected() {
        return new MediaTrack(id, name, code, tracks, fromLocal, source, true, position);
    }

    /**
     * Negative positions are clamped to 0 and stored boxed, so a track with no position keeps
     * null.
     */
    public MediaTrack withPosition(long position) {
        return new MediaTrack(id, name, code, tracks, fromLocal, source, selected, Math.max(0L, position));
    }
}
