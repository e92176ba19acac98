/*
 * Holds one row of the links list as an immutable value: the link, its dub and subtitle flags, an
 * optional speed test result, a position and an optional relative time. The with* methods return
 * copies with one field changed. DIFF_CALLBACK lets a list diff treat two rows as the same item
 * when their link ids match, and redraw a row when any field differs.
 */
package app.links;

import androidx.recyclerview.widget.DiffUtil;

import com.zenledor.android.feature.speedtest.SpeedTestStatus;

/**
 * An item of the links list with its speed test result, position and
 * relative time
 *
 */
public final class StreamItem {

    /**
     * The callback is raw and casts both items to StreamItem, so the list it serves must hold only
     * StreamItem values.
     */
    public static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {

        @Override
        public boolean areContentsTheSame(final Object oldItem, final Object newItem) {
            return sameContent((StreamItem) oldItem, (StreamItem) newItem);
        }

        @Override
        public boolean areItemsTheSame(final Object oldItem, final Object newItem) {
            return sameItem((StreamItem) oldItem, (StreamItem) newItem);
        }

        public boolean sameContent(final StreamItem oldItem, final StreamItem newItem) {
            return oldItem.hasSameContent(newItem);
        }

        public boolean sameItem(final StreamItem oldItem, final StreamItem newItem) {
            return oldItem.isSameItem(newItem);
        }
    };

    public final LinkItem link;

    public final boolean isDubbed;

    public final boolean hasSubs;

    public final SpeedTestStatus result;

    public final long position;

    public final RelativeTime relativeTime;

    public StreamItem(final LinkItem link, final boolean isDubbed, final boolean hasSubs) {
        // A new item starts with no result, position 0 and no relative time.
        this(link, isDubbed, hasSubs, null, 0, null);
    }

    private StreamItem(final LinkItem link, final boolean isDubbed, final boolean hasSubs, final SpeedTestStatus result, final long position,
            final RelativeTime relativeTime) {
        this.link = link;
        this.isDubbed = isDubbed;
        this.hasSubs = hasSubs;
        this.result = result;
        this.position = position;
        this.relativeTime = relativeTime;
    }

    public boolean hasSameContent(final StreamItem other) {
        // result and relativeTime may be null, and null matches only null; link is dereferenced
        // directly, so it must not be null.
        return link.equals(other.link) && isDubbed == other.isDubbed && hasSubs == other.hasSubs && position == other.position && ((result == null) ? other.result == null : result.equals(other.result)) && ((relativeTime == null)
                ? other.relativeTime == null : relativeTime.equals(other.relativeTime));
    }

    public boolean isSameItem(final StreamItem other) {
        return link.id == other.link.id;
    }

    public StreamItem withPosition(final long position) {
        // The position is kept only when hasSubs is true, and negative values clamp to 0, so -5
        // gives 0; without subtitles every position becomes 0. An unchanged position returns this
        // instead of a copy.
        final long pos = hasSubs ? Math.max(0, position) : 0;
        return (pos == this.position) ? this : new StreamItem(link, isDubbed, hasSubs, result, pos, relativeTime);
    }

    public StreamItem withResult(final SpeedTestStatus result) {
        return new StreamItem(link, isDubbed, hasSubs, result, position, relativeTime);
    }

    public StreamItem withRelativeTime(final RelativeTime relativeTime) {
        return new StreamItem(link, isDubbed, hasSubs, result, position, relativeTime);
    }
}
