/*
 * Combines a byte array with a repeating key byte by byte, so the output always has the first
 * array's length before UTF-8 decoding.
 */
package app.integrity;

import java.nio.charset.StandardCharsets;

/**
 * XOR dei byte con una chiave ripetuta; il risultato è decodificato come UTF-8.
 */
public abstract class XorCipher {

    public static String xor(byte[] server, byte[] runtime) {
        // A null or empty array on either side gives an empty string instead of an exception.
        if (server == null || server.length == 0 || runtime == null || runtime.length == 0) {
            return "";
        }
        byte[] out = new byte[server.length];
        for (int i = 0; i < server.length; i++) {
            // With a 2-byte key, index 5 uses key byte 5 % 2 = 1.
            out[i] = (byte) (server[i] ^ runtime[i % runtime.length]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
