// Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage (firebase-ml-vision):
// wraps the bitmap that the detector stand-ins read.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A null bitmap is kept as is; the detectors then fail their task. */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    /** The wrapped bitmap (may be null); the stand-in detectors read it. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
