// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector (firebase-ml-vision):
// decodes the bitmap's pixels with zxing (RGBLuminanceSource -> MultiFormatReader).
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector {

    /** Made by FirebaseVision.getVisionBarcodeDetector(); looks for every format zxing reads. */
    public FirebaseVisionBarcodeDetector() {
    }

    /**
     * Succeeds with the barcode found (a list of one) or an empty list; fails when the image has
     * no bitmap or the bitmap cannot be read.
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        Bitmap bitmap = image == null ? null : image.getBitmap();
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("No image to scan for barcodes"));
        }
        // Decoding runs on the calling thread and the task comes back already complete, unlike the
        // library, whose detector works in the background and completes the task later.
        try {
            Result result = decode(bitmap);
            if (result == null) {
                return Tasks.forResult(Collections.<FirebaseVisionBarcode>emptyList());
            }
            // The library's detector can report several barcodes in one image; this stub keeps
            // only the first result that zxing decodes, so the list never holds more than one.
            FirebaseVisionBarcode barcode = new FirebaseVisionBarcode(toFirebaseFormat(result.getBarcodeFormat()), result.getText());
            return Tasks.forResult(Collections.singletonList(barcode));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static Result decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        BinaryBitmap[] attempts = {
                new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source)),
                new BinaryBitmap(new HybridBinarizer(source.invert())),
        };
        for (BinaryBitmap attempt : attempts) {
            try {
                return reader.decodeWithState(attempt);
            } catch (NotFoundException e) {
                // try the next binarizer
            } finally {
                reader.reset();
            }
        }
        return null;
    }

    private static int toFirebaseFormat(BarcodeFormat format) {
        switch (format) {
            case AZTEC:
                return FirebaseVisionBarcode.FORMAT_AZTEC;
            case CODABAR:
                return FirebaseVisionBarcode.FORMAT_CODABAR;
            case CODE_39:
                return FirebaseVisionBarcode.FORMAT_CODE_39;
            case CODE_93:
                return FirebaseVisionBarcode.FORMAT_CODE_93;
            case CODE_128:
                return FirebaseVisionBarcode.FORMAT_CODE_128;
            case DATA_MATRIX:
                return FirebaseVisionBarcode.FORMAT_DATA_MATRIX;
            case EAN_8:
                return FirebaseVisionBarcode.FORMAT_EAN_8;
            case EAN_13:
                return FirebaseVisionBarcode.FORMAT_EAN_13;
            case ITF:
                return FirebaseVisionBarcode.FORMAT_ITF;
            case PDF_417:
                return FirebaseVisionBarcode.FORMAT_PDF417;
            case QR_CODE:
                return FirebaseVisionBarcode.FORMAT_QR_CODE;
            case UPC_A:
                return FirebaseVisionBarcode.FORMAT_UPC_A;
            case UPC_E:
                return FirebaseVisionBarcode.FORMAT_UPC_E;
            default:
                return FirebaseVisionBarcode.FORMAT_UNKNOWN;
        }
    }
}
