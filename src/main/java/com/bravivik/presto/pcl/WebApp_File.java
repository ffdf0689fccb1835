/*
 * Bridges a web page to the camera, file picking and on-device image analysis. Capture and
 * selection requests are only passed on as local events for observers to act on. Each scan loads
 * the image scaled and hands it to a Firebase ML Kit detector. It answers later through a
 * SEND_META_DATA event keyed by the caller's query, and a failure at load or in the detector is
 * reported the same way through sendScanError. Scaled images come back as a JPEG data URL, and
 * EXIF tags are read on a worker thread.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WebApp_File extends WebApp {
    /**
     * These are event types: the first two go out as local events, and the last three as plain
     * events carrying JSON-like text for the page.
     */
    public static final String CAPTURE_IMAGE = "take_a_picture";
    public static final String SELECT_FILE = "select_a_file";
    public static final String SEND_META_DATA = "PrestoImageMetaData";
    public static final String SEND_SCALED_IMAGE = "PrestoScaledImage";
    public static final String SEND_EXIF_DATA = "PrestoExifData";

    public WebApp_File(Context context){
        super(context);
    }

    /**
     * Does no capture itself; the query rides along as the event data so the observer can tie its
     * answer back to the request.
     */
    @JavascriptInterface
    public void captureImage(String query){
        Log.d("PrestoTag.CL", "image capture requested");

        sendLocalEvent(CAPTURE_IMAGE, query);
    }

    /**
     * Like captureImage, this only forwards the query for an observer to handle.
     */
    @JavascriptInterface
    public void selectFile(String query){
        Log.d("PrestoTag.CL", "file selection requested");

        sendLocalEvent(SELECT_FILE, query);
    }

    /**
     * Returns as soon as detection starts; the result, or an error, reaches the page only through
     * a later event.
     */
    @JavascriptInterface
    public void scanForBarcode(final String query, String filePath){
        Log.d("PrestoTag.CL", "barcode scan requested");

        Bitmap target = null;
        try {
            // A failure to load or scale ends the scan here, and the error is sent under the same
            // query id.
            target = ImageUtils.loadScaleAndRotate(filePath, 800, 800);
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "cound not scale image", e);
            String smallError = e.toString();
            sendScanError(query, "failed to scale image; " + smallError);
            return;
        }

        // built but not passed to the detector
        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(
                                FirebaseVisionBarcode.FORMAT_QR_CODE, FirebaseVisionBarcode.FORMAT_AZTEC,
                                FirebaseVisionBarcode.FORMAT_CODE_39, FirebaseVisionBarcode.FORMAT_CODE_128,
                                FirebaseVisionBarcode.FORMAT_UPC_A
                        )
                        .build();

        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(target);

        FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance()
                .getVisionBarcodeDetector();

        // Detection is asynchronous, and both listeners use query later, which is why it is final.
        detector.detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                        // These empty defaults stay when the list is empty, so a miss still sends
                        // an event with both fields blank.
                        String barcodeValue = "";
                        String barcodeFormat = "";
                        boolean found = false;
                        // only the first barcode is reported
                        for (FirebaseVisionBarcode barcode: barcodes) {
                            // The format is sent as ML Kit's numeric constant in string form, not
                            // as a name.
                            barcodeFormat = Integer.toString(barcode.getFormat());
                            barcodeValue = barcode.getRawValue();
                            found = true;
                            break;
                        }


                        // Only the log differs between the two cases; the event below is built
                        // either way.
                        if (!found) {
                            Log.d("PrestoTag.CL", "No barcode found!");
                        } else {
                            Log.d("PrestoTag.CL", "Found barcode value: " + barcodeValue);
                        }

                        // quoted whole (a null value, such as non-text content, gives "")
                        barcodeValue = JSONObject.quote(barcodeValue);

                        // Sent on every success, found or not, so the page hears back once per
                        // request.
                        sendEvent(SEND_META_DATA, "{ data:  {  id: \""+query+"\",  tags: { \"barcode-value\": "+barcodeValue+", \"barcode-format\": \""+barcodeFormat+"\" }}}");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Task failed with an exception
                        Log.e("PrestoTag.CL", "Could not scan for barcode", e);
                        // The failure text includes the exception's toString and is quoted inside
                        // sendScanError.
                        sendScanError(query, "could not scan for barcode; " + e);
                    }
                });
    }

    /**
     * Same flow as scanForBarcode, but the result is all of the recognised text in one quoted
     * value.
     */
    @JavascriptInterface
    public void scanForText(final String query, String filePath){
        Log.d("PrestoTag.CL", "text scan requested");

        Bitmap target = null;
        try {
            // Text scans scale to 2400 where the other scans use 800.
            target = ImageUtils.loadScaleAndRotate(filePath, 2400, 2400);
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "cound not scale image", e);
            String smallError = e.toString();
            sendScanError(query, "failed to scale image; " + smallError);
            return;
        }

        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(target);

        // on-device text detector
        FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                .getOnDeviceTextRecognizer();

        // When the task completes, exactly one of the two listeners runs, after this method has
        // returned.
        detector.processImage(image)
                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(FirebaseVisionText firebaseVisionText) {
                        String resultText = firebaseVisionText.getText();
                        // An empty result is still sent, as an empty ocr-value string.
                        if (resultText.equals("")){
                            Log.d("PrestoTag.CL", "No text found!");
                            sendEvent(SEND_META_DATA, "{ data:  {  id: \""+query+"\",  tags: { \"ocr-value\": \"\" }}}");
                        } else {
                            Log.d("PrestoTag.CL", "text found:" + resultText);
                            // quoted whole, so line breaks and backslashes are escaped too
                            resultText = JSONObject.quote(resultText);

                            sendEvent(SEND_META_DATA, "{ data:  {  id: \""+query+"\",  tags: { \"ocr-value\": "+resultText+"}}}");
                        }

                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Task failed with an exception
                                Log.e("PrestoTag.CL", "Could not scan for text", e);
                                sendScanError(query, "could not scan for text; " + e);
                            }
                        });
    }

    /**
     * Same flow again with the on-device labeler; every label found is reported, joined by commas.
     */
    @JavascriptInterface
    public void scanForLabels(final String query, String filePath){
        Log.d("PrestoTag.CL", "label scan requested");

        Bitmap target = null;
        try {
            target = ImageUtils.loadScaleAndRotate(filePath, 800, 800);
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "cound not scale image", e);
            String smallError = e.toString();
            sendScanError(query, "failed to scale image; " + smallError);
            return;
        }

        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(target);

        FirebaseVisionImageLabeler labeler = FirebaseVision.getInstance()
                .getOnDeviceImageLabeler();

        labeler.processImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<List<FirebaseVisionImageLabel>>() {
                            @Override
                            public void onSuccess(List<FirebaseVisionImageLabel> labels) {


                                // Both lists are filled in step, so the n-th confidence belongs to
                                // the n-th label: labels cat 0.9 and pet 0.75 give "cat,pet" and
                                // "0.9,0.75".
                                ArrayList<String> allLabels = new ArrayList<String>();
                                ArrayList<String> allConfidences = new ArrayList<String>();
                                for (FirebaseVisionImageLabel label: labels) {
                                    String text = label.getText();
                                    allLabels.add(text);

                                    float confidence = label.getConfidence();
                                    allConfidences.add(Float.toString(confidence));
                                }

                                // Finding no labels still sends an event, with both fields empty.
                                if (allLabels.size() > 0) {
                                    String labelString = StringUtils.join(",", allLabels);
                                    String confidenceString = StringUtils.join(",", allConfidences);
                                    Log.d("PrestoTag.CL", "Found labels: " + labelString);
                                    sendEvent(SEND_META_DATA, "{ data:  {  id: \""+query+"\",  tags: { label: \""+labelString+"\", \"label-confidence\": \""+confidenceString+"\" }}}");
                                } else {
                                    Log.d("PrestoTag.CL", "No image labels found.");
                                    sendEvent(SEND_META_DATA, "{ data:  {  id: \""+query+"\",  tags: { label: \"\", \"label-confidence\": \"\" }}}");
                                }




                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Task failed with an exception
                        Log.e("PrestoTag.CL", "Could not scan for labels", e);
                        sendScanError(query, "could not scan for labels; " + e);
                    }
                });
    }



    /** Tells the page that a scan of the image could not be done, with the reason. */
    private void sendScanError(String query, String error) {
        // Only the error is quoted; tags stay empty so the page gets the same shape as a result
        // with nothing found.
        sendEvent(SEND_META_DATA, "{ data:  {  id: \""+query+"\",  error: "+JSONObject.quote(error)+",  tags: { }}}");
    }

    /**
     * Works on the calling thread and always sends one SEND_SCALED_IMAGE event with a data URL or
     * an error text; both are empty if scaling returns no bitmap without throwing.
     */
    @JavascriptInterface
    public void getScaledImageDataURL(String full_file_path, int maxSize, int minSize, String query){
        Bitmap scaledImage = null;
        String dataStr = "";
        String error = "";

        try {
            // maxSize and minSize go straight to the loader; a thrown failure leaves the bitmap
            // null.
            scaledImage = ImageUtils.loadScaleAndRotate(full_file_path, maxSize, minSize);
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "cound not scale image", e);
            String smallError = e.toString();
            error = "failed to scale image; "+smallError;
        }

        // Encoding is tried only when a bitmap exists, so at most one of the two errors is
        // recorded.
        if (scaledImage != null){
            try {
                dataStr = ImageUtils.getJPEGDataUrl(scaledImage);
            } catch (Exception e) {
                Log.e("PrestoTag.CL", "could not get data url", e);
                String smallError = e.toString();
                error = "failed to get data url; "+smallError;
            }
        }

        // The path and the error are JSON-quoted, while the data URL is placed between plain
        // quotes.
        sendEvent(SEND_SCALED_IMAGE, "{ scaled_image: {  id: \""+query+"\",  filepath: "+JSONObject.quote(full_file_path)+", error: "+JSONObject.quote(error)+", dataurl: \""+dataStr+"\" }}");



    }

    @JavascriptInterface
    public void getExifData(final String full_file_path, final String[] exif_tags, final String query){
        // EXIF reading runs on a new thread, so the call returns at once and observers are
        // notified from that thread.
        Thread t = new Thread() {
            public void run() {
                HashMap<String, String> exifData = ImageUtils.getExifData(full_file_path, exif_tags);
                String exifResponse = "";

                // Each entry becomes key: "value", joined with ", ". HashMap order is unspecified,
                // and an empty map gives empty tags.
                for (String key : exifData.keySet()){
                    if (!exifResponse.equals(""))
                        exifResponse += ", ";
                    exifResponse += key+": \""+exifData.get(key)+"\"";
                }

                sendEvent(SEND_EXIF_DATA, "{ exif_data:  {  id: \""+query+"\",  tags: { "+exifResponse+" }}}");
            }
        };
        t.start();

    }


}
