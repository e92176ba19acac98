/*
 * Decodes an Aztec symbol from a binary bitmap. It runs the detector and decoder once normally
 * and, if that gives no decoder result, once more in mirrored mode on the same detector. The
 * result's text, raw bytes, bit count and points go into a Result, with byte segments and
 * error-correction level added as metadata when present. The points are also reported to an
 * optional callback taken from the hints.
 */
package aztec;

import common.DecoderResult;
import decoder.Decoder;
import detector.Detector;

import java.util.List;
import java.util.Map;

import zxing.BarcodeFormat;
import zxing.BinaryBitmap;
import zxing.DecodeHintType;
import zxing.FormatException;
import zxing.NotFoundException;
import zxing.Reader;
import zxing.Result;
import zxing.ResultMetadataType;
import zxing.ResultPoint;
import zxing.ResultPointCallback;

public final class AztecReader implements Reader {

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map hints)
            throws NotFoundException, FormatException {

        Detector detector = new Detector(image.getBlackMatrix());
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Holds whichever exception the first attempt threw, so it can be rethrown in place of a
        // failure from the second attempt.
        NotFoundException firstNotFound = null;
        FormatException firstFormatError = null;

        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            firstNotFound = e;
            decoderResult = null;
            points = null;
        } catch (FormatException e) {
            firstFormatError = e;
            decoderResult = null;
            points = null;
        }

        // اگر تشخیص عادی شکست خورد، حالت آینه‌ای امتحان می‌شود و خطای اول اولویت دارد.
        if (decoderResult == null) {
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // The first attempt's exception wins whenever one was recorded; the second
                // attempt's own exception is thrown only when the first left neither set.
                if (firstNotFound != null) {
                    throw firstNotFound;
                }
                if (firstFormatError != null) {
                    throw firstFormatError;
                }
                throw e;
            }
        }

        if (hints != null) {
            ResultPointCallback callback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (callback != null) {
                // These points come from whichever attempt produced the decoder result, so they
                // match the decoded symbol.
                for (ResultPoint point : points) {
                    callback.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(
                decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());

        List<byte[]> segments = decoderResult.getByteSegments();
        if (segments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, segments);
        }

        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

    /**
     * Keeps no state between calls, so there is nothing to clear.
     */
    @Override
    public void reset() {
    }
}
