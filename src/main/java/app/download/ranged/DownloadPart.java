/*
 * Byte range of one part, from start to end inclusive, and how many of its bytes have been
 * written; downloaded is volatile and advanced by the worker fetching the part.
 */
package app.download.ranged;

public final class DownloadPart {
    public final int index;
    public final long start;
    public final long end;
    public volatile long downloaded;

    public DownloadPart(int index, long start, long end, long downloaded) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.downloaded = downloaded;
    }

    public boolean isComplete() {
        return this.downloaded >= length();
    }

    public long length() {
        // Inclusive end, so start 0 and end 99 give 100.
        return (this.end - this.start) + 1;
    }

    public long currentOffset() {
        return this.start + this.downloaded;
    }

    public long remaining() {
        return Math.max(0, length() - this.downloaded);
    }
}
