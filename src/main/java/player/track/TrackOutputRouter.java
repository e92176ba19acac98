package player.track;

import extractor.SeekMap;
import extractor.TrackOutput;
import extractor.TrackOutputProvider;

import android.util.SparseArray;

/**
 * Routes extractor track outputs, wrapping text tracks in a {@link SubtitleTrackOutput}.
 *
 * <p>Requests for non-text tracks are passed through unchanged. For text tracks the router creates or reuses one
 * {@link SubtitleTrackOutput} per track id and returns it to the extractor, so every subtitle write goes through it.
 * The per-track outputs are kept in a {@link SparseArray}, keyed by track id.</p>
 */
public final class TrackOutputRouter implements TrackOutputProvider {

    private final TrackOutputProvider output;
    private final SubtitleDecoder.DecoderFactory decoderFactory;
    /**
     * Values are always SubtitleTrackOutput, because track() is the only place that adds entries;
     * release() relies on that cast.
     */
    private final SparseArray trackOutputs;

    /**
     * Creates a router backed by one downstream output provider and a subtitle decoder factory.
     *
     * @param output downstream extractor output provider.
     * @param decoderFactory decoder factory used to decide whether a subtitle format is decoded here.
     */
    public TrackOutputRouter(TrackOutputProvider output, SubtitleDecoder.DecoderFactory decoderFactory) {
        this.output = output;
        this.decoderFactory = decoderFactory;
        this.trackOutputs = new SparseArray<>();
    }

    /** Releases all subtitle decoders currently owned by this router. */
    public void release() {
        for (int i = 0; i < trackOutputs.size(); i++) {
            ((SubtitleTrackOutput) trackOutputs.valueAt(i)).release();
        }
    }

    @Override
    public void setSeekMap(SeekMap seekMap) {
        output.setSeekMap(seekMap);
    }

    @Override
    public void endTracks() {
        output.endTracks();
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Only text tracks (type 3) are wrapped.
        if (type != 3) {
            // Non-text tracks are not stored, so release() never reaches them.
            return output.track(id, type);
        }
        // A repeated track() call for the same text id returns the same wrapper. Buffered sample
        // bytes and the decoder are then never split across two objects, and the downstream track
        // is requested only once per text id.
        SubtitleTrackOutput existingOutput = (SubtitleTrackOutput) trackOutputs.get(id);
        if (existingOutput != null) {
            return existingOutput;
        }
        SubtitleTrackOutput subtitleOutput =
                new SubtitleTrackOutput(output.track(id, type), decoderFactory);
        trackOutputs.put(id, subtitleOutput);
        return subtitleOutput;
    }
}
