/*
 * Helpers for photo files. They create a timestamped JPEG file in a "Presto Uploads" folder under
 * the public DCIM directory and announce it to the media scanner. They read the EXIF orientation,
 * date and GPS position, decode bitmaps upright and optionally scaled, and encode a bitmap as a
 * JPEG data URL. The load methods read the EXIF rotation angle from the file first, decode it,
 * then scale (when asked) before rotating. EXIF read errors are logged and yield defaults, while a
 * file that cannot be decoded throws.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ImageUtils {
    /**
     * Creates the folder when it is missing and throws IOException when it cannot. The file name
     * prefix is "Presto-" plus the local time in yyyyMMdd-HHmmss form.
     */
    public static File createImageFile() throws java.io.IOException {
       File sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Presto Uploads");
       if (!sd.exists()) {
           Log.d("PrestoTag.CL", "making " + sd.getAbsolutePath());
           if (!sd.mkdirs()) {
               Log.d("PrestoTag.CL", "seems to have failed? " + (sd.exists() ? "yes" : "no"));
               throw new IOException("could not create necessary directory for photo uploads");
           }
       }
       String f = "Presto-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
       Log.d("PrestoTag.CL", "want temp file " + f + ".jpg");
       // createTempFile creates the empty file on disk and inserts a generated part between prefix
       // and ".jpg", so two calls in the same second still get distinct names.
       File tf = File.createTempFile(f, ".jpg", sd);
       return tf;
    }

    /**
     * Broadcasts a media scan request for the file so that it shows up in the device gallery.
     */
    public static void updateGallery(File f, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * Only the three plain rotation orientations map to 90, 180 or 270 degrees. Any other value, a
     * missing tag or a read error gives 0, including the mirrored orientations.
     */
    public static int getRotationAngle(String filename) {
        int angle = 0;

        try {
            ExifInterface exif=new ExifInterface(filename);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if(rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if(rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if(rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

        } catch(Exception e) {
            Log.e("PrestoTag.CL", "could not load exif data", e);
        }

        return angle;
    }

    /**
     * Expects the EXIF GPS form of three "numerator/denominator" rationals separated by commas:
     * degrees, minutes, seconds. For example, "51/1,30/1,36/1" gives 51 + 30/60 + 36/3600 = 51.51.
     * Null gives 0.0, while a string with fewer parts or non-numeric text throws, which
     * getExifData catches.
     */
    public static double convertDMStoDegrees(String dms) {
        if(dms==null) return 0.0;
        Log.d("PrestoTag.CL", "converting "+dms);

        String[] parts = dms.split(",", 3);

        String[] sec0 = parts[0].split("/", 2);
        Double degrees = Double.parseDouble(sec0[0]) / Double.parseDouble(sec0[1]);

        String[] sec1 = parts[1].split("/", 2);
        Double minutes = Double.parseDouble(sec1[0]) / Double.parseDouble(sec1[1]);

        String[] sec2 = parts[2].split("/", 2);
        Double seconds = Double.parseDouble(sec2[0]) / Double.parseDouble(sec2[1]);

        // The sum is narrowed to float, so about seven significant digits survive before it widens
        // back to double.
        return (float) (degrees + (minutes / 60) + (seconds / 3600));
    }

    /*
     *	"datetime" ==> the raw EXIF DateTime value
     *	"latlng" ==> turns into "4.22816,-51.5644"
     */
    public static HashMap<String, String> getExifData(String filename, String[] tags) {
        // Results are keyed by the requested tag name, and tags with no value or unknown names are
        // left out. An exception stops the loop but still returns what was collected so far.
        HashMap<String, String> out = new HashMap<String, String>();

        try {
            final ExifInterface exif = new ExifInterface(filename);

            for (int i = 0; i < tags.length; i++) {
                Log.d("PrestoTag.CL", "looking for " + tags[i] + "...");

                String d = null;
                switch (tags[i]) {
                    case "datetime":
                        d = exif.getAttribute("DateTime");
                        break;

                    case "latlng":
                        String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String lng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        double lats = convertDMStoDegrees(lat);
                        double lngs = convertDMStoDegrees(lng);
                        String ldir = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String latdir = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        Log.d("PrestoTag.CL", "gps stuff: " + lats + "," + lngs + " " + ldir);
                        // A position of exactly 0,0 counts as absent. The sign comes from the
                        // hemisphere refs, so a latitude of 33.5 with ref "S" becomes "-33.5".
                        if (lats != 0.0 || lngs != 0.0)
                            d = (latdir != null && latdir.startsWith("S") ? "-" : "") + lats + ","
                                    + (ldir != null && ldir.startsWith("W") ? "-" : "") + lngs;
                        break;

                    default:
                        Log.d("PrestoTag.CL", "unknown exif tag request for " + tags[i]);
                }

                if (d != null) {
                    Log.d("PrestoTag.CL", "got " + d + " for " + tags[i]);
                    out.put(tags[i], d);
                }
            }
        } catch (Exception e) {
            Log.e("PrestoTag.CL", "could not load exif data", e);
        }

        return out;
    }

    /**
     * Decodes at full size; rotateImage returns the same bitmap for angle 0.
     */
    public static Bitmap loadAndRotateImage(String filename) throws Exception {
        Bitmap bm;
        int angle=getRotationAngle(filename);

        bm = BitmapFactory.decodeFile(filename);
        if (bm == null) throw new Exception("could not decodeFile(" + filename + ")");
        bm = rotateImage(bm, angle);

        return bm;
    }

    /**
     * Scaling runs before rotation, so maxSize and minSize apply to the unrotated width and
     * height.
     */
    public static Bitmap loadScaleAndRotate(String filename, int maxSize, int minSize) throws Exception {
        Bitmap bm; 
        int angle=getRotationAngle(filename);

        bm = BitmapFactory.decodeFile(filename);
        if (bm == null) throw new Exception("could not decodeFile(" + filename + ")");
        bm = scaleImage(bm, maxSize, minSize); 
        bm = rotateImage(bm, angle);

        return bm;
    }

    public static Bitmap rotateImage(Bitmap bm, int angle){
        // Angle 0 returns the very same bitmap instance.
        if(angle==0) return bm;

        Matrix m=new Matrix();
        m.postRotate(angle);
        Log.d("PrestoTag.CL", "rotating image "+angle);

        try {
            // When memory runs out, the unrotated bitmap is returned unchanged.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch(OutOfMemoryError e) {
            Log.d("PrestoTag.CL", "Could not rotate image because out of memory");
        }

        return bm;
    }

    // fits both sides within maxSize, then grows them to at least minSize; only ever shrinks the bitmap
    public static Bitmap scaleImage(Bitmap bm, int maxSize, int minSize){
        int w=bm.getWidth(),
            h=bm.getHeight();

        // Integer division truncates. For example, 4000x3000 with maxSize 1024 and minSize 256
        // gives h = 3000*1024/4000 = 768, w = 1024, and both sides pass the remaining checks,
        // giving 1024x768.
        if(w > maxSize){
            h = (h * maxSize) / w;
            w = maxSize;
        }
        if(h > maxSize) {
            w = (w * maxSize) / h;
            h = maxSize;
        }
        // Growing to minSize can push the other side past the original. For example, 2000x100 with
        // max 1000 and min 200 becomes 1000x50 and then 4000x200, which the final check rejects.
        if(w < minSize) {
            h = (h * minSize) / w;
            w = minSize;
        }
        if(h < minSize){
            w = (w * minSize) / h;
            h = minSize;
        }

        // A new bitmap is made only when the size changed and neither side grows past the
        // original; otherwise, the input is returned.
        if((w != bm.getWidth() || h != bm.getHeight()) && w <= bm.getWidth() && h <= bm.getHeight()) {
            try {
                bm = Bitmap.createScaledBitmap(bm, w, h, true);
            } catch (OutOfMemoryError e) {
                Log.d("PrestoTag.CL", "Could not scale image because out of memory");
            }
        }

        return bm;
    }

    /**
     * Quality is 90, and NO_WRAP keeps the Base64 text free of line breaks so the data URL is a
     * single string.
     */
    public static String getJPEGDataUrl(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        String imgData = "data:image/jpeg;base64,"+Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        return imgData;
    }
}
