package app.player;

/**
 * Classifies a player failure as a stream (media) error, a subtitle error or
 * an external audio-track error, from the failing request URL, two flags
 * taken from the error's cause chain and the subtitle/audio URIs of the
 * current session.
 */
public abstract class MediaKindResolver {

    /** Coarse failure classification {@link PlaybackController#classifyError} returns. */
    public enum MediaKind { MEDIA, SUBTITLE, AUDIO }

    /**
     * @param failingUrl      the URL of the failing request, if one was found
     *                        in the cause chain, or {@code null}
     * @param cleartextIssue  first flag collected from the cause chain
     * @param decoderIssue    second flag collected from the cause chain
     * @param subtitleUri     this session's subtitle URI as a string, or
     *                        {@code null}
     * @param audioUri        this session's audio-track URI as a string, or
     *                        {@code null}
     */
    public static MediaKind resolveMediaKind(
            String failingUrl,
            boolean cleartextIssue,
            boolean decoderIssue,
            String subtitleUri,
            String audioUri) {
        // A known failing URL decides on its own and both flags are ignored. Audio is checked
        // before subtitle, so a URL equal to both URIs gives AUDIO.
        if (failingUrl != null) {
            if (failingUrl.equals(audioUri)) {
                return MediaKind.AUDIO;
            }
            if (failingUrl.equals(subtitleUri)) {
                return MediaKind.SUBTITLE;
            }
            return MediaKind.MEDIA;
        }

        // Only a subtitle URI with the "content:" scheme is considered here. Without a failing
        // URL, no other subtitle URI can yield SUBTITLE.
        boolean subtitleIsSidecarContent = subtitleUri != null && subtitleUri.startsWith("content:");
        // When cleartextIssue is set, an external audio URI wins over the subtitle whatever
        // decoderIssue says.
        if (cleartextIssue) {
            if (audioUri != null) {
                return MediaKind.AUDIO;
            }
            if (subtitleIsSidecarContent) {
                return MediaKind.SUBTITLE;
            }
            return MediaKind.MEDIA;
        }
        if (decoderIssue && audioUri != null) {
            return MediaKind.AUDIO;
        }
        // Everything unmatched, including no URL and both flags false, counts as a stream error.
        return MediaKind.MEDIA;
    }
}
