/*
 * Turns a string into a square QR code using ZXing, with high error correction, a one-module
 * margin and UTF-8. The code is made first as a row-major array of black and white pixels and then
 * copied into an ARGB bitmap.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public abstract class QrCodes {

    static int[] encodeQrPixels(String content, int pixelSize) {
        // content must not be null, since isEmpty is called on it; a non-positive size or empty
        // content gives an empty array.
        if (pixelSize <= 0 || content.isEmpty()) return new int[0];
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, pixelSize, pixelSize, hints);
        } catch (WriterException | IllegalArgumentException qrError) {
            // Encoder failures also give an empty array, which createQrBitmap turns into null.
            return new int[0];
        }
        int[] pixels = new int[pixelSize * pixelSize];
        for (int y = 0; y < pixelSize; y++) {
            // Row-major layout: with size 3, pixel (2, 1) lands at index 1 * 3 + 2, which is 5.
            int offset = y * pixelSize;
            for (int x = 0; x < pixelSize; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return pixels;
    }

    public static Bitmap createQrBitmap(String content, int pixelSize) {
        int[] pixels = encodeQrPixels(content, pixelSize);
        // Callers get null instead of a bitmap whenever encoding failed or the input was rejected.
        if (pixels.length == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, pixelSize, 0, 0, pixelSize, pixelSize);
        return bitmap;
    }
}
