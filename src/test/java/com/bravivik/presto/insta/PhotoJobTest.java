/*
 * Drives the PrestoFile JavaScript bridge of a loaded evaluation page under Robolectric. Each test
 * calls a bridge method, then acts as the outside world (camera or picker result, permission
 * grant, files on disk) and reads the event the activity sends back to the WebView. Setup opens
 * TakeEvalActivity on an evaluation URL, waits for the local page and takes the bridge object from
 * the WebView's registered interfaces. Events are read from the WebView's last loaded URL, so each
 * check first waits for that URL to name the expected event type.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.bravivik.presto.pcl.WebApp_File;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** The evaluation page's PrestoFile bridge takes photos, reads them and scans them. */
public class PhotoJobTest extends JobTestBase {

    /**
     * Rebuilt by openEvaluation before every test, so each test gets its own activity, page and
     * bridge.
     */
    private TakeEvalActivity activity;
    private WebView webView;
    private WebApp_File file;

    @Before
    public void openEvaluation() {
        Intent intent = new Intent(app, TakeEvalActivity.class)
                .putExtra("rawurl", "https://webhost.example/site/TakeEval/evaluation_id/7002");
        // setup() takes the activity through create, start and resume, so the container and its
        // WebView exist when it returns.
        activity = Robolectric.buildActivity(TakeEvalActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.eval_container)).getChildAt(0);
        idleUntil("the evaluation page", () -> String.valueOf(lastUrl(webView)).startsWith("file://"));
        // The bridge object is the one the activity registered on the WebView under the name
        // PrestoFile, taken straight from the shadow.
        file = (WebApp_File) shadowOf(webView).getJavascriptInterface("PrestoFile");
    }

    /** The message of the last event sent to the page, once an event of that type has come. */
    private JSONObject lastEvent(String type) throws Exception {
        // The wait matches the quoted type anywhere in the last URL, so asking for a type
        // different from the previous event's waits until the new event has been sent.
        idleUntil(type, () -> lastUrl(webView).contains("\"" + type + "\""));
        String url = lastUrl(webView);
        // The URL is a script call whose argument is the event JSON; the text between the first
        // '(' and the last two characters is parsed, and only its message object is returned.
        return new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 2)).getJSONObject("message");
    }

    /**
     * Creates any missing parent folders, writes the bitmap as a quality-95 JPEG and returns the
     * same file so callers can chain it.
     */
    private static File save(Bitmap bitmap, File f) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    @Test
    public void capturedPhotoAndPickedFileReachThePage() throws Exception {
        // the host: shared storage holding DCIM, and a camera app
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // FileProvider keeps the roots it found first (loading the evaluation's target media set them up)
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A made-up camera activity with an ACTION_IMAGE_CAPTURE filter in the default category
        // gives the capture intent an activity to resolve to on the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);

        file.captureImage("q61");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output Uri must come from the app's own provider, whose authority is the
        // package name plus .presto.provider.
        assertEquals(app.getPackageName() + ".presto.provider", output.getAuthority());
        // the camera writes the photo into the file that the Uri names
        File shot = save(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Presto Uploads/" + output.getLastPathSegment()));
        // RESULT_OK with no data intent: the activity must find the photo through the output Uri
        // it handed out, not through the result.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        JSONObject captured = lastEvent("PrestoImageCaptured");
        assertEquals("q61", captured.getString("evalQuestionID"));
        assertEquals(shot.getPath(), captured.getString("localPath"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast carries the saved photo's file Uri.
        assertEquals(Uri.fromFile(shot), broadcasts.get(broadcasts.size() - 1).getData());

        file.captureImage("q62");
        // A cancelled capture reports only the question id, under its own event type.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("q62", lastEvent("PrestoImageCanceled").getString("evalQuestionID"));

        file.selectFile("q63");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // selectFile starts a chooser; the real request, a GET_CONTENT for any image type, is
        // wrapped inside it as EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked file comes back as a file Uri in the result's data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // A picked file is reported with the same event type as a captured photo; the previous
        // event was a cancel, so this wait holds until the new event arrives.
        JSONObject picked = lastEvent("PrestoImageCaptured");
        assertEquals("q63", picked.getString("evalQuestionID"));
        assertEquals(shot.getPath(), picked.getString("localPath"));
    }

    @Test
    public void olderAndroidAsksForStoragePermissionBeforeThePicker() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 so the bridge takes the older storage permission path; the
        // finally block puts the real value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            file.selectFile("q64");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(TakeEvalActivity.REQUEST_FILE_PERMISSION, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // Robolectric records the permission request as a started activity with the same
            // request code; taking it off the queue here leaves the picker as the next one.
            assertEquals(request.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A grant result of 0 is PERMISSION_GRANTED, which lets the activity go on to start
            // the picker under REQUEST_SELECT_FILE.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
            assertEquals(TakeEvalActivity.REQUEST_SELECT_FILE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void scaledImageAndExifDataReachThePage() throws Exception {
        // A 400 by 200 photo saved as JPEG in the cache folder.
        File photo = save(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), new File(app.getCacheDir(), "photo.jpg"));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Orientation 6 is the EXIF value for a photo that must be turned 90 degrees clockwise to
        // stand upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:02 10:15:00");
        // Degrees, minutes and seconds as rationals: 51 + 30/60 + 36/3600 = 51.51 north, and 0 +
        // 7/60 + 48/3600 = 0.13, which becomes -0.13 because the reference is west.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,36/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,7/1,48/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();

        // Asks for the photo scaled to 200 pixels wide, with the result tagged with id q71.
        file.getScaledImageDataURL(photo.getPath(), 200, 50, "q71");
        JSONObject scaled = lastEvent("PrestoScaledImage").getJSONObject("scaled_image");
        assertEquals("q71", scaled.getString("id"));
        // On success the error field is an empty string rather than missing.
        assertEquals("", scaled.getString("error"));
        String dataUrl = scaled.getString("dataurl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // The data URL's payload starts after its first comma and is decoded back to JPEG bytes to
        // check the size.
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // shrunk to 200 wide, then turned upright
        assertEquals(100, bitmap.getWidth());
        // Worked through: 400x200 shrunk to width 200 gives 200x100, and turning it a quarter turn
        // gives 100 wide by 200 high.
        assertEquals(200, bitmap.getHeight());

        // Only the named tags are requested; latlng comes back as one "lat,lng" string.
        file.getExifData(photo.getPath(), new String[]{"datetime", "latlng"}, "q72");
        JSONObject tags = lastEvent("PrestoExifData").getJSONObject("exif_data").getJSONObject("tags");
        assertEquals("2024:05:02 10:15:00", tags.getString("datetime"));
        String[] latLng = tags.getString("latlng").split(",");
        assertEquals(51.51, Double.parseDouble(latLng[0]), 1e-5);
        assertEquals(-0.13, Double.parseDouble(latLng[1]), 1e-5);
    }

    @Test
    public void missingPhotoGivesAnErrorAndNoExifData() throws Exception {
        // as on Android, an unreadable file decodes to null (Robolectric would make up a bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The file is never written, so every call below works on a path that does not exist.
        String missing = new File(app.getCacheDir(), "gone.jpg").getPath();
        file.getScaledImageDataURL(missing, 200, 50, "q73");
        JSONObject scaled = lastEvent("PrestoScaledImage").getJSONObject("scaled_image");
        assertTrue(scaled.toString(), scaled.getString("error").startsWith("failed to scale image"));
        // On failure the data URL is an empty string, not missing.
        assertEquals("", scaled.getString("dataurl"));

        file.getExifData(missing, new String[]{"datetime", "latlng"}, "q74");
        // The exif event still comes, with an empty tags object.
        assertEquals(0, lastEvent("PrestoExifData").getJSONObject("exif_data").getJSONObject("tags").length());

        // each scan of it tells the page that it failed
        file.scanForBarcode("q75", missing);
        assertScanFailed("q75");
        file.scanForText("q76", missing);
        assertScanFailed("q76");
        file.scanForLabels("q77", missing);
        assertScanFailed("q77");
    }

    /**
     * Each scan reports through the PrestoImageMetaData event; on a missing file the error begins
     * with the same text as a failed scale.
     */
    private void assertScanFailed(String id) throws Exception {
        JSONObject data = lastEvent("PrestoImageMetaData").getJSONObject("data");
        assertEquals(id, data.getString("id"));
        assertTrue(data.toString(), data.getString("error").startsWith("failed to scale image"));
    }

    @Test
    public void scansReportBarcodeTextAndLabels() throws Exception {
        // ZXing encodes the text as a 300 by 300 QR code matrix.
        BitMatrix matrix = new MultiFormatWriter().encode("PRESTO-7002", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Copies the matrix into the bitmap pixel by pixel: a set module is black, every other
        // pixel white.
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++)
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        // Saved as JPEG, so the scanners read the same lossy file a camera would leave.
        String path = save(code, new File(app.getCacheDir(), "code.jpg")).getPath();

        file.scanForBarcode("q81", path);
        JSONObject barcode = lastEvent("PrestoImageMetaData").getJSONObject("data");
        assertEquals("q81", barcode.getString("id"));
        assertEquals("PRESTO-7002", barcode.getJSONObject("tags").getString("barcode-value"));
        // The format is compared as the string the bridge puts in the tags, not as a named
        // constant.
        assertEquals("256", barcode.getJSONObject("tags").getString("barcode-format"));

        file.scanForText("q82", path);
        JSONObject text = lastEvent("PrestoImageMetaData").getJSONObject("data");
        assertEquals("q82", text.getString("id"));
        // Text and label scans still return their tag key, with an empty value for this image.
        assertEquals("", text.getJSONObject("tags").getString("ocr-value"));

        file.scanForLabels("q83", path);
        JSONObject labels = lastEvent("PrestoImageMetaData").getJSONObject("data");
        assertEquals("q83", labels.getString("id"));
        assertEquals("", labels.getJSONObject("tags").getString("label"));
    }
}
