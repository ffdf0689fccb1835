// Stand-in for com.google.firebase.ml.vision.text.FirebaseVisionText (firebase-ml-vision):
// the recognised text; the stand-in recognizer always gives an empty one.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionText {
    private final String text;

    FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
