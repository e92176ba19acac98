/*
 * Adapts one FileChannel to two sink interfaces: the plain write appends at the current file size,
 * the offset write serves ranged parts, and reset truncates. The sink owns the channel and closes
 * it in close.
 */
package app.downloads.storage;

import app.download.ranged.DataSink;

import com.zenledor.android.feature.downloads.RangeDownloader;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes into one stored file through a FileChannel: appends for a single stream, positioned
 * writes for ranged parts (safe from several threads), and truncation on reset.
 */
public final class ChannelSink implements DataSink, RangeDownloader.DownloadSink, Closeable {
    private final FileChannel channel;

    public ChannelSink(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    /** Appends length bytes of buffer at the end of the file. */
    @Override
    public void write(byte[] buffer, int length) throws IOException {
        // The position is the file size read at call time, so appends must come from one thread;
        // two concurrent appends could read the same size.
        write(channel.size(), buffer, 0, length);
    }

    @Override
    public void write(long offset, byte[] data, int off, int len) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data, off, len);
        long position = offset;
        // A positional write may write fewer bytes than asked, so the loop advances by each count
        // until the buffer is empty; positional writes leave the channel's own position unchanged.
        while (buffer.hasRemaining()) {
            position += channel.write(buffer, position);
        }
    }

    /** Empties the file. */
    @Override
    public void reset() {
        try {
            // The IOException is wrapped because reset declares no checked exception.
            channel.truncate(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
