// Stand-in for com.google.firebase.ml.vision.label.FirebaseVisionImageLabel (firebase-ml-vision):
// one label with its confidence; the stand-in labeler never makes any.
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;
    private final float confidence;

    FirebaseVisionImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }
}
