package player.track;

import extractor.TrackOutput;
import extractor.TrackOutputHelper;

import media.ExtractorInput;
import media.MimeTypes;
import media.TrackFormat;

import mediautil.Assertions;
import mediautil.DataReader;
import mediautil.Util;

import datasource.Box;
import datasource.Chunk;
import datasource.Container;
import datasource.Crypto;
import datasource.DataSourceException;
import datasource.Packet;

import java.io.EOFException;

/**
 * {@link TrackOutput} implementation for text tracks. If the decoder factory supports the incoming format, samples are
 * decoded by a {@link SubtitleDecoder} in this class; otherwise everything is passed through to the wrapped output.
 *
 * <p>Flow overview:
 * extractor writes arrive as raw sample bytes and are appended into an internal buffer that grows as needed.
 * {@link #sampleMetadata(long, int, int, int, CryptoData)} defines sample boundaries and requests decoding for that
 * range. Each decoded result is encoded and written downstream with an adjusted sample timestamp. If the decoded result
 * carries no timing, the original sample timestamp is used.</p>
 */
final class SubtitleTrackOutput implements TrackOutput {

    private final TrackOutput output;
    private final SubtitleDecoder.DecoderFactory decoderFactory;
    private final SampleBuffer sampleBuffer;

    /**
     * Unconsumed sample bytes occupy buffer[readIndex, writeIndex), with 0 <= readIndex <=
     * writeIndex <= buffer.length.
     */
    private int readIndex;
    private int writeIndex;
    private byte[] buffer;
    private TrackFormat format;
    private SubtitleDecoder decoder;
    private final DataReader scratch;

    /**
     * Creates a subtitle output adapter bound to one downstream {@link TrackOutput}.
     *
     * @param output downstream output receiving transformed subtitle data.
     * @param decoderFactory factory used to create/select decoders for incoming subtitle formats.
     */
    public SubtitleTrackOutput(TrackOutput output, SubtitleDecoder.DecoderFactory decoderFactory) {
        this.output = output;
        this.decoderFactory = decoderFactory;
        sampleBuffer = new SampleBuffer();
        readIndex = 0;
        writeIndex = 0;
        buffer = Util.EMPTY_BYTE_ARRAY;
        scratch = new DataReader();
    }

    /**
     * Moves the unread bytes to the front and grows to max(2 * unread, unread + required). With
     * 100 unread bytes, required 30 and a 120-byte buffer full to 110, it allocates 200. With 10
     * unread and required 50, 60 fits, so the same array is compacted in place.
     */
    private void ensureCapacity(int required) {
        int capacity = buffer.length;
        int availableCapacity = capacity - writeIndex;
        if (availableCapacity >= required) {
            return;
        }
        int oldData = writeIndex - readIndex;
        int requestedCapacity = Math.max(oldData * 2, oldData + required);
        byte[] target = requestedCapacity <= buffer.length ? buffer : new byte[requestedCapacity];
        // arraycopy within one array handles the overlapping ranges of an in-place compaction.
        System.arraycopy(buffer, readIndex, target, 0, oldData);
        readIndex = 0;
        writeIndex = oldData;
        buffer = target;
    }

    private void onDecodedSubtitle(long timeUs, int flags, SubtitleOutputBuffer subtitle) {
        outputDecodedSubtitle(subtitle, timeUs, flags);
    }

    private void outputDecodedSubtitle(
            SubtitleOutputBuffer subtitle, long timestampUs, int flags) {
        Assertions.checkStateNotNull(this.format);
        byte[] sampleData = sampleBuffer.toBytes(subtitle.data, subtitle.length);
        scratch.reset(sampleData);
        output.appendSampleData(scratch, sampleData.length);
        long adjustedTimeUs = 0;

        // Process timestamps if subtitle timing is set
        if (subtitle.timeOffset != -9223372036854775807L) {
            // Long.MAX_VALUE means no subsample offset, so the offset is relative to the sample
            // time. For example, 5_000_000 + 200_000 gives 5_200_000. Otherwise it is relative to
            // the format offset, and the sample time is ignored.
            if (format.subsampleOffsetUs == Long.MAX_VALUE) {
                adjustedTimeUs = timestampUs + subtitle.timeOffset;
            } else {
                adjustedTimeUs = subtitle.timeOffset + format.subsampleOffsetUs;
            }
        } else {
            // Untimed output is accepted only when the format has no subsample offset.
            Assertions.checkState(format.subsampleOffsetUs == Long.MAX_VALUE);
            adjustedTimeUs = timestampUs;
        }

        // Offset 0 because these bytes were just appended and nothing follows them. There is no
        // crypto, since encrypted input is rejected earlier.
        output.sampleMetadata(adjustedTimeUs, flags, sampleData.length, 0, null);
    }

    @Override
    public void format(TrackFormat format) {
        Assertions.checkNotNull(format.sampleMimeType);
        Assertions.checkArgument(MimeTypes.getTrackType(format.sampleMimeType) == 3);
        // The decoder is replaced only when the format changes. An equal format keeps the current
        // decoder and its state.
        if (!format.equals(this.format)) {
            this.format = format;
            decoder =
                    decoderFactory.supportsFormat(format)
                            ? decoderFactory.createDecoder(format)
                            : null;
        }
        // Decoded output is announced as cues with the source MIME in codecs. The subsample offset
        // is Long.MAX_VALUE because written timestamps already include any offset.
        output.format(
                decoder == null
                        ? format
                        : format
                        .buildUpon()
                        .setSampleMimeType("application/x-media3-cues")
                        .setCodecs(format.sampleMimeType)
                        .setSubsampleOffsetUs(Long.MAX_VALUE)
                        .setCryptoType(decoderFactory.cryptoType(format))
                        .build());
    }

    @Override
    public void sampleMetadata(
            long timeUs,
            int flags,
            int size,
            int offset,
            CryptoData cryptoData){
        // Without a decoder, every call passes straight through, and the local buffer stays empty.
        if (decoder == null) {
            output.sampleMetadata(timeUs, flags, size, offset, cryptoData);
            return;
        }

        Assertions.checkArgument(cryptoData == null, "DRM on subtitles is not supported");
        // The sample is the size bytes ending offset bytes before writeIndex. With writeIndex 500,
        // size 100 and offset 20, it spans 380..479.
        int sampleOffset = writeIndex - offset - size;
        decoder.decode(
                buffer,
                sampleOffset,
                size,
                SubtitleDecoder.Options.defaultOptions(),
                subtitle -> onDecodedSubtitle(timeUs, flags, (SubtitleOutputBuffer) subtitle));
        // Trailing offset bytes stay buffered. When none remain, both indices return to 0, so the
        // next sample needs no compaction.
        readIndex = sampleOffset + size;
        if (readIndex == writeIndex) {
            readIndex = 0;
            writeIndex = 0;
        }
    }

    @Override
    public int readSampleData(
            ExtractorInput input,
            int length,
            boolean allowEndOfInput,
            int externalSampleMetadata)
            throws Container.ParseException, Crypto.DecryptException, Chunk.ChunkException, DataSourceException,
            Box.BoxException, Packet.PacketException, EOFException {

        if (decoder == null) {
            return output.readSampleData(input, length, allowEndOfInput, externalSampleMetadata);
        }
        ensureCapacity(length);
        // May read fewer than length bytes. Only the bytes actually read advance writeIndex.
        int bytesRead = input.read(buffer, writeIndex, length);
        // -1 marks the end of input
        if (bytesRead == -1) {
            if (allowEndOfInput) {
                return -1;
            }
            throw new EOFException();
        }
        writeIndex += bytesRead;
        return bytesRead;

    }

    @Override
    public int readSampleData(ExtractorInput input, int length, boolean allowEndOfInput)
            throws Container.ParseException, Crypto.DecryptException, Chunk.ChunkException, DataSourceException,
            Box.BoxException, Packet.PacketException, EOFException {
        return TrackOutputHelper.readSampleData(this, input, length, allowEndOfInput);
    }

    @Override
    public void appendSampleData(DataReader data, int length) {
        TrackOutputHelper.appendSampleData(this, data, length);
    }

    @Override
    public void appendSampleData(DataReader data, int length, int externalSampleMetadata) {
        if (decoder == null) {
            output.appendSampleData(data, length, externalSampleMetadata);
            return;
        }
        ensureCapacity(length);
        data.readBytes(buffer, writeIndex, length);
        writeIndex += length;
    }

    /** Releases the wrapped subtitle decoder resources owned by this output. */
    public void release() {
        if (decoder != null) {
            decoder.release();
        }
    }
}
