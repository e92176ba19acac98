/*
 * Parses a count-prefixed list of timed entries from a binary section into immutable Snapshot
 * objects and carries them across Android Parcels as SpliceCommand metadata. SnapshotList.read
 * takes a one-byte count and calls Snapshot.read once per entry, and each entry may carry Marker
 * pairs. The parcel side mirrors this: writeToParcel writes the count and then each Snapshot, and
 * each Snapshot writes its Markers. The Parcel constructors read the fields back in the same fixed
 * order, so the write and read sides must change together.
 */
package app.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.metadata.scte35.SpliceCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SnapshotList extends SpliceCommand {

    public static final class Snapshot {

        public final boolean closed;

        public final boolean eos;

        public final int groupIndex;

        public final int level;

        public final boolean last;

        /**
         * Unmodifiable list of Marker objects; read leaves it empty whenever sync or last is set.
         */
        public final List markers;

        public final boolean sync;

        public final int tileIndex;

        /**
         * Holds the raw unsigned 32-bit value from read, in the range 0..4294967295, with no unit
         * conversion.
         */
        public final long timeUs;

        /**
         * Set from a raw 4-byte value only when read sees the last flag; otherwise it is the unset
         * sentinel.
         */
        public final long durationUs;

        /**
         * The unset sentinel unless read found the optional timestamp block, in which case it
         * holds that timestamp in microseconds.
         */
        public final long positionUs;

        /**
         * Reads fields in exactly the order writeTo writes them; a mismatch shifts every later
         * field and every following Snapshot in the parcel.
         */
        private Snapshot(Parcel parcel) {
            timeUs = parcel.readLong();
            sync = (parcel.readByte() == 1);
            eos = (parcel.readByte() == 1);
            last = (parcel.readByte() == 1);

            int markerCount = parcel.readInt();
            List markers = new ArrayList(markerCount);
            for (int i = 0; i < markerCount; i++)
                markers.add(Marker.fromParcel(parcel));
            this.markers = Collections.unmodifiableList(markers);

            durationUs = parcel.readLong();
            closed = (parcel.readByte() == 1);
            positionUs = parcel.readLong();

            groupIndex = parcel.readInt();
            tileIndex = parcel.readInt();
            level = parcel.readInt();
        }

        private Snapshot(long timeUs, boolean sync, boolean eos, boolean last, List markers, long durationUs, boolean closed, long positionUs, int groupIndex, int tileIndex, int level) {
            this.timeUs = timeUs;
            this.sync = sync;
            this.eos = eos;
            this.last = last;
            this.markers = Collections.unmodifiableList(markers);

            this.durationUs = durationUs;
            this.closed = closed;
            this.positionUs = positionUs;

            this.groupIndex = groupIndex;
            this.tileIndex = tileIndex;
            this.level = level;
        }

        private static Snapshot fromParcel(Parcel parcel) {
            return new Snapshot(parcel);
        }

        /**
         * Consumes a 4-byte time and a flag byte, then stops if bit 7 of that byte is set, filling
         * every other field with a default. Otherwise it reads a second flag byte and only the
         * optional blocks that byte announces. The reader ends exactly past this entry, which is
         * what lets SnapshotList.read call it back to back.
         */
        private static Snapshot read(ParsableByteArray reader) {
            long timeUs;
            boolean sync;
            boolean eos;
            boolean last;
            List markers;
            long durationUs;
            boolean closed;
            long positionUs;
            int groupIndex;
            int tileIndex;
            int level;

            timeUs = reader.readUnsignedInt();
            // Only bit 7 of this byte is tested; its other bits are consumed and ignored.
            sync = ((reader.readUnsignedByte() & 0x80) != 0);

            if (!sync) {
                // Bit 7 gives eos, bit 6 last, and bit 5 whether a 5-byte timestamp block follows
                // the markers.
                int bitfield = reader.readUnsignedByte();
                eos = ((bitfield & 0x80) != 0);
                last = ((bitfield & 0x40) != 0);
                boolean hasPTS = ((bitfield & 0x20) != 0);

                // -9223372036854775807L marks an unset time
                durationUs = last ? reader.readUnsignedInt() : -9223372036854775807L;

                // Markers are only present when the "last" flag is clear
                if (!last) {
                    // Each marker takes 5 bytes, a one-byte index then a 4-byte offset, so the
                    // count ranges 0..255.
                    int markerCount = reader.readUnsignedByte();
                    markers = new ArrayList(markerCount);
                    for (int i = 0; i < markerCount; i++) {
                        int index = reader.readUnsignedByte();
                        long offsetUs = reader.readUnsignedInt();
                        markers.add(new Marker(index, offsetUs));
                    }
                } else {
                    markers = new ArrayList();
                }

                if (hasPTS) {
                    // Bit 7 of this byte is closed and bit 0 becomes bit 32 of the timestamp; e.g.
                    // byte 0x81 followed by 0x00000000 gives closed true and pts 4294967296.
                    bitfield = reader.readUnsignedByte();
                    closed = ((bitfield & 0x80) != 0);
                    long pts = reader.readUnsignedInt();
                    // Multiplying before dividing keeps sub-millisecond precision, e.g. 90000
                    // ticks gives 90000000 / 90 = 1000000 µs, and (2^33 - 1) * 1000 still fits in
                    // a long.
                    pts |= (((long) bitfield & 0x01) << 32);
                    // 33-bit timestamp in 90 kHz ticks to microseconds
                    positionUs = (pts * 1000) / 90;
                } else {
                    closed = false;
                    positionUs = -9223372036854775807L;
                }

                // The entry ends with a 2-byte group index and two single-byte fields, all
                // unsigned.
                groupIndex = reader.readUnsignedShort();

                tileIndex = reader.readUnsignedByte();
                level = reader.readUnsignedByte();
            } else {
                eos = false;
                last = false;

                markers = new ArrayList();

                durationUs = -9223372036854775807L;

                closed = false;
                positionUs = -9223372036854775807L;

                groupIndex = 0;
                tileIndex = 0;
                level = 0;
            }

            return new Snapshot(timeUs, sync, eos, last, markers, durationUs, closed, positionUs, groupIndex, tileIndex, level);
        }

        /**
         * The write order here must match Snapshot(Parcel) field for field.
         */
        private void writeTo(Parcel parcel) {
            parcel.writeLong(timeUs);
            parcel.writeByte((byte) (sync ? 1 : 0));
            parcel.writeByte((byte) (eos ? 1 : 0));
            parcel.writeByte((byte) (last ? 1 : 0));

            // The count goes first so that Snapshot(Parcel) knows how many Marker records follow.
            int markerCount = markers.size();
            parcel.writeInt(markerCount);
            for (int i = 0; i < markerCount; i++) {
                ((Marker) markers.get(i)).writeTo(parcel);
            }

            parcel.writeLong(durationUs);
            parcel.writeByte((byte) (closed ? 1 : 0));
            parcel.writeLong(positionUs);

            parcel.writeInt(groupIndex);
            parcel.writeInt(tileIndex);
            parcel.writeInt(level);
        }
    }

    /**
     * An index and offset pair that Snapshot.read takes from 5 bytes; offsetUs keeps the raw
     * 32-bit value.
     */
    public static final class Marker {

        public final int index;

        public final long offsetUs;

        private Marker(int index, long offsetUs) {
            this.index = index;
            this.offsetUs = offsetUs;
        }

        private static Marker fromParcel(Parcel parcel) {
            return new Marker(parcel.readInt(), parcel.readLong());
        }

        private void writeTo(Parcel parcel) {
            parcel.writeInt(index);
            parcel.writeLong(offsetUs);
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which expects the int count
     * written by writeToParcel.
     */
    public static final Parcelable.Creator<SnapshotList> CREATOR = new Parcelable.Creator() {

        @Override
        public SnapshotList createFromParcel(Parcel parcel) {
            return new SnapshotList(parcel);
        }

        @Override
        public SnapshotList[] newArray(int size) {
            return new SnapshotList[size];
        }
    };

    public final List items;

    private SnapshotList(Parcel parcel) {
        int size = parcel.readInt();

        List items = new ArrayList(size);
        for (int i = 0; i < size; i++)
            items.add(Snapshot.fromParcel(parcel));
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * The count is one unsigned byte, so a section holds at most 255 entries, read in sequence
     * from the reader's current position.
     */
    static SnapshotList read(ParsableByteArray reader) {
        int count = reader.readUnsignedByte();

        List items = new ArrayList(count);
        for (int i = 0; i < count; i++)
            items.add(Snapshot.read(reader));

        return new SnapshotList(items);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int size = items.size();

        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            ((Snapshot) items.get(index)).writeTo(parcel);
        }
    }

    private SnapshotList(List items) {
        this.items = Collections.unmodifiableList(items);
    }
}
