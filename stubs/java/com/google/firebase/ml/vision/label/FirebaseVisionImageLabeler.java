// Stand-in for com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler (firebase-ml-vision):
// no served package labels images, so it finds none (a successful task with an empty list).
package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.Collections;
import java.util.List;

public class FirebaseVisionImageLabeler {

    /** Made by FirebaseVision.getOnDeviceImageLabeler(). */
    public FirebaseVisionImageLabeler() {
    }

    /**
     * Image ignored; the library would label it.
     */
    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        return Tasks.forResult(Collections.<FirebaseVisionImageLabel>emptyList());
    }
}
