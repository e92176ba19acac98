/*
 * Builds DNS wire-format queries for a hostname's TXT records and extracts the TXT text from
 * responses. createQuery checks the name with isValidName, then encodeQuery writes the header, the
 * name as length-prefixed labels, and the type and class. parseResponse walks a response with a
 * DnsReader, whose single position cursor every read advances. Malformed data yields an empty list
 * instead of an exception.
 */
package app.dns;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DnsMessage {

    private static final SecureRandom random = new SecureRandom();

    public static List parseResponse(byte[] responseBody) {
        if (responseBody == null) {
            return Collections.emptyList();
        } else {
            try {
                return readAnswers(new DnsReader(responseBody));
            } catch (DnsFormatException | RuntimeException e) {
                return Collections.emptyList();
            }
        }
    }

    private static List readAnswers(DnsReader reader) throws DnsFormatException {
        reader.readShort();
        int flags = reader.readShort();
        // Only a message with the top flag bit set, the truncation bit (512) clear and the low
        // four result-code bits zero is parsed. Anything else gives an empty list.
        boolean isResponse = (flags & '耀') != 0;
        boolean isTruncated = (flags & 512) != 0;
        boolean isError = (flags & 15) != 0;
        if (isResponse && !isTruncated && !isError) {
            // The question and answer counts are kept. The two counts after them are read only to
            // move past them, so those sections are never parsed.
            int questionCount = reader.readShort();
            int answerCount = reader.readShort();
            reader.readShort();
            reader.readShort();

            // Each question is a name followed by four bytes of type and class.
            for (int i = 0; i < questionCount; ++i) {
                reader.skipName();
                reader.skip(4);
            }

            List answers = new ArrayList();

            for (int i = 0; i < answerCount; ++i) {
                reader.skipName();
                int type = reader.readShort();
                int dclass = reader.readShort();
                // Skips the four-byte TTL.
                reader.skip(4);
                int rdLength = reader.readShort();
                // rdEnd is fixed before any data is read, so the cursor can be reset there
                // whatever readName consumed. ensureAvailable rejects a data length running past
                // the buffer.
                int rdEnd = reader.position + rdLength;
                reader.ensureAvailable(rdLength);
                // Only type 16 (TXT) with class 1 (IN) is kept. Every other record is passed over
                // by jumping to rdEnd.
                if (type == 16 && dclass == 1) {
                    String text = readName(reader, rdEnd);
                    answers.add(text);
                }

                reader.position = rdEnd;
            }

            return answers;
        } else {
            return Collections.emptyList();
        }
    }

    public static byte[] createQuery(String hostname) {
        // IDs span 0 to 65535, the whole 16-bit field.
        return encodeQuery(hostname, random.nextInt(65536));
    }

    static byte[] encodeQuery(String hostname, int id) {
        if (!isValidName(hostname)) {
            throw new IllegalArgumentException("invalid DNS name");
        } else {
            // Capacity is exact when there is no trailing dot: 12 header bytes, 4 for type and
            // class, and the name length plus 2 for the first length byte and the closing zero.
            // For "a.bc" that is 4 + 18 = 22.
            ByteArrayOutputStream query = new ByteArrayOutputStream(hostname.length() + 18);
            writeShort(query, id);
            // 256 sets only the recursion-desired bit. The question count is 1 and the other three
            // counts are 0.
            writeShort(query, 256);
            writeShort(query, 1);
            writeShort(query, 0);
            writeShort(query, 0);
            writeShort(query, 0);
            String domain = hostname.endsWith(".") ? hostname.substring(0, hostname.length() - 1) : hostname;
            String[] labels = domain.split("\\.");

            // isValidName guarantees ASCII characters and labels of 1 to 63 characters, so each
            // length fits in one byte with its top two bits clear.
            for (String label : labels) {
                byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
                query.write(labelBytes.length);
                query.write(labelBytes, 0, labelBytes.length);
            }

            query.write(0);
            // Question type 16 (TXT) and class 1 (IN), the same pair readAnswers keeps.
            writeShort(query, 16);
            writeShort(query, 1);
            return query.toByteArray();
        }
    }

    /**
     * Concatenates the length-prefixed strings of one TXT record with no separator and decodes
     * them as UTF-8. Bytes [3,a,b,c,2,d,e] give "abcde". A length that would run past rdEnd throws
     * DnsFormatException.
     */
    private static String readName(DnsReader reader, int rdEnd) throws DnsFormatException {
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        while (reader.position < rdEnd) {
            int labelLength = reader.readByte();

            int labelStart = reader.position;

            if (labelStart + labelLength > rdEnd) {
                throw new DnsFormatException();
            }

            name.write(reader.data, labelStart, labelLength);
            reader.position += labelLength;
        }

        return new String(name.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * After one trailing dot is dropped, the name must be at most 253 characters. It may hold only
     * letters, digits, hyphens and underscores, in dot-separated labels of 1 to 63 characters.
     * "a..b" and "." fail, while "example.com." passes.
     */
    public static boolean isValidName(String value) {
        if (value == null) {
            return false;
        } else {
            if (value.endsWith(".")) {
                value = value.substring(0, value.length() - 1);
            }

            if (!value.isEmpty()) {
                if (value.length() > 253) {
                    return false;
                } else {
                    int labelLength = 0;

                    for (int i = 0; i < value.length(); ++i) {
                        char ch = value.charAt(i);
                        if (ch == '.') {
                            if (labelLength == 0) {
                                return false;
                            }

                            labelLength = 0;
                        } else {
                            if (ch < 'a' || ch > 'z') {
                                if (ch < 'A' || ch > 'Z') {
                                    if (ch < '0' || ch > '9') {
                                        if (ch != '-' && ch != '_') {
                                            return false;
                                        }
                                    }
                                }
                            }

                            ++labelLength;
                            if (labelLength > 63) {
                                return false;
                            }
                        }
                    }

                    // Rejects a name ending in an empty label: "a.." becomes "a." after stripping
                    // and fails here.
                    return labelLength > 0;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Big-endian: writes the high byte, then the low byte, of the lowest 16 bits. Higher bits are
     * dropped.
     */
    private static void writeShort(ByteArrayOutputStream output, int value) {
        output.write(value >> 8 & 255);
        output.write(value & 255);
    }

    private static final class DnsFormatException extends Exception {
        private DnsFormatException() {
        }
    }

    /**
     * Cursor over one response. readAnswers also reads position and assigns it directly to jump to
     * rdEnd.
     */
    private static final class DnsReader {

        final byte[] data;
        int position;

        DnsReader(byte[] data) {
            this.data = data;
        }

        /**
         * Negative counts fail too, so a bad length can never move the cursor backwards.
         */
        void ensureAvailable(int bytes) throws DnsFormatException {
            if (bytes < 0 || this.position + bytes > this.data.length) {
                throw new DnsFormatException();
            }
        }

        void skip(int bytes) throws DnsFormatException {
            this.ensureAvailable(bytes);
            this.position += bytes;
        }

        void skipName() throws DnsFormatException {
            while (true) {
                int length = this.readByte();
                if (length == 0) {
                    return;
                }

                // Top bits 11 mark a compression pointer: one offset byte follows and the name
                // ends there, without following the pointer. Bits 01 and 10 are rejected.
                int labelHeader = length & 192;
                if (labelHeader == 192) {
                    this.skip(1);
                    return;
                }

                if (labelHeader != 0) {
                    throw new DnsFormatException();
                }

                this.skip(length);
            }
        }

        int readShort() throws DnsFormatException {
            // Java evaluates the left readByte first, so the first byte is the high one. Results
            // range from 0 to 65535.
            return this.readByte() << 8 | this.readByte();
        }

        int readByte() throws DnsFormatException {
            this.ensureAvailable(1);
            return this.data[this.position++] & 255;
        }
    }

}
