/*
 * Checks ImageUtils on small JPEGs written to the app's cache folder. It covers the rotation angle
 * read from the EXIF orientation tag and scaling that fits the longer side without enlarging. It
 * also covers GPS EXIF values read into a signed decimal "lat,lng" pair, with keys the photo lacks
 * left out of the result.
 */
package com.bravivik.presto.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.bravivik.presto.pcl.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/** How ImageUtils scales, turns and reads the EXIF data of photos. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    private static File photo(String name) throws Exception {
        // All photos go into the app's cache folder. A name used twice overwrites the earlier
        // file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            // A blank 8x4 bitmap is saved as a JPEG at quality 90, giving a real file that
            // ExifInterface can open and rewrite.
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void rotationFollowsTheOrientationTag() throws Exception {
        File f = photo("turned.jpg");
        // Orientation values 3, 8 and 6 give 180, 270 and 90 degrees. Value 2, a mirror-only
        // orientation in EXIF, and value 1 both give 0.
        String[][] cases = {{"3", "180"}, {"8", "270"}, {"6", "90"}, {"2", "0"}, {"1", "0"}};
        for (String[] c : cases) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, c[0]);
            // The tag is saved back on each pass, so every case overwrites the previous one on the
            // same file.
            exif.saveAttributes();
            assertEquals("orientation " + c[0], Integer.parseInt(c[1]), ImageUtils.getRotationAngle(f.getPath()));
        }
        // A file that does not exist gives 0 rather than throwing.
        assertEquals(0, ImageUtils.getRotationAngle(f.getPath() + ".missing"));
    }

    @Test
    public void scalingFitsTheLongSideAndNeverEnlarges() {
        // 400x300 scaled so its long side is 100 gives a factor of 0.25, so 100x75.
        Bitmap wide = ImageUtils.scaleImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 100, 10);
        assertEquals(100, wide.getWidth());
        assertEquals(75, wide.getHeight());
        // The same sizes turned on end give 75x100, so the longer side is found whichever way the
        // image faces.
        Bitmap tall = ImageUtils.scaleImage(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 100, 10);
        assertEquals(75, tall.getWidth());
        assertEquals(100, tall.getHeight());
        Bitmap small = Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888);
        // 50x20 already fits within 100, so the very same bitmap object comes back rather than a
        // scaled copy.
        assertSame(small, ImageUtils.scaleImage(small, 100, 40));
    }

    @Test
    public void exifCoordinatesTakeTheirHemisphereAndMissingOnesAreLeftOut() throws Exception {
        File f = photo("south.jpg");
        ExifInterface exif = new ExifInterface(f.getPath());
        // 3345/100 degrees is 33.45, and the S reference makes it -33.45.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "3345/100,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        // 151 + 12/60 + 36/3600 = 151 + 0.2 + 0.01 = 151.21, and the E reference keeps it
        // positive.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "151/1,12/1,36/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        String[] latLng = ImageUtils.getExifData(f.getPath(), new String[]{"latlng", "datetime"}).get("latlng").split(",");
        assertEquals(-33.45, Double.parseDouble(latLng[0]), 1e-5);
        assertEquals(151.21, Double.parseDouble(latLng[1]), 1e-5);

        // A photo with no tags gets no entry for the asked keys, rather than empty values.
        Map<String, String> none = ImageUtils.getExifData(photo("plain.jpg").getPath(), new String[]{"latlng", "datetime", "make"});
        assertFalse(none.toString(), none.containsKey("latlng") || none.containsKey("datetime") || none.containsKey("make"));
    }
}
