/*
 * Destination that accepts byte chunks at absolute file offsets.
 */
package app.download.ranged;

import java.io.IOException;

public interface DataSink {
    void write(long offset, byte[] data, int off, int len) throws IOException;
}
