// Stand-in for com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer (firebase-ml-vision):
// no served package recognises text, so it finds none (a successful task with empty text).
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public class FirebaseVisionTextRecognizer {

    /** Made by FirebaseVision.getOnDeviceTextRecognizer(). */
    public FirebaseVisionTextRecognizer() {
    }

    /**
     * Image ignored; the library reads its text.
     */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.forResult(new FirebaseVisionText(""));
    }
}
