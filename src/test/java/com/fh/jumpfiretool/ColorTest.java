/*
 * Checks reading a colour at a point, binarizing by colour, single-point and multi-point colour
 * search, and object detection through OCR's static methods. Each check runs on a small hand-made
 * bitmap whose exact pixels make every expected answer traceable. Colours are hex strings that may
 * carry a "0x" prefix. Tolerances are either a per-channel hex value or a deviation number. A
 * search answers "x,y", or "-1,-1" when nothing matches. The detection test must release the
 * engine first, release the model files, and call Yoloinit before it detects.
 */
package com.fh.jumpfiretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Colour reading, binarizing and finding, and object detection, through the OCR facade. */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {

    /** White, with 0x123456 at (3, 4) and 0xABCDEF at (10, 5). */
    private static Bitmap spots() {
        Bitmap bitmap = Bitmap.createBitmap(20, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(3, 4, 0xFF123456);
        bitmap.setPixel(10, 5, 0xFFABCDEF);
        return bitmap;
    }

    @Test
    public void readsAndComparesColourAtPoint() {
        Bitmap bitmap = spots();
        // The colour comes back as six uppercase hex digits without alpha.
        assertEquals("123456", OCR.evritia.Gettargetcolor(bitmap, 3, 4));
        assertEquals("ABCDEF", OCR.evritia.Gettargetcolor(bitmap, 10, 5));
        // Only blue differs: 0x60 against 0x56 is 10 apart, which is within the tolerance's 0x10
        // (16).
        assertTrue(OCR.Cmpcolor(bitmap, "0x123460", "101010", 3, 4));
        // Blue is now 0x80 - 0x56 = 42 apart, beyond 16, so the point no longer matches.
        assertFalse(OCR.Cmpcolor(bitmap, "123480", "101010", 3, 4));
    }

    @Test
    public void binarizesByColour() {
        // With blackmode true the matching pixel turns black, while 0xABCDEF and the white
        // background lie far outside 0x101010 of 0x123456 and turn white.
        Bitmap black = OCR.Binarization(spots(), "123456-101010", true);
        assertEquals(Color.BLACK, black.getPixel(3, 4));
        assertEquals(Color.WHITE, black.getPixel(10, 5));
        assertEquals(Color.WHITE, black.getPixel(0, 0));
        // 0x123450 is 6 from 0x123456 in blue, so (3, 4) still matches; blackmode false inverts
        // the output, so the match turns white and every other pixel black.
        Bitmap white = OCR.Binarization(spots(), "123450-101010", false);
        assertEquals(Color.WHITE, white.getPixel(3, 4));
        assertEquals(Color.BLACK, white.getPixel(0, 0));
    }

    @Test
    public void findsColourInRegion() {
        Bitmap bitmap = spots();
        // An empty region searches the whole bitmap; a deviation of 16 covers the blue gap of 15
        // between ABCDE0 and ABCDEF.
        assertEquals("10,5", OCR.Findcolor(bitmap, "ABCDE0", "", 16, 0));
        // The region "x1,y1,x2,y2" here covers the single pixel (10, 5), and a deviation of 0 asks
        // for an exact match.
        assertEquals("10,5", OCR.Findcolor(bitmap, "ABCDEF", "10,5,10,5", 0, 0));
        // The region ends at column 9, so the only ABCDEF pixel, in column 10, is outside it.
        assertEquals("-1,-1", OCR.Findcolor(bitmap, "ABCDEF", "0,0,9,11", 16, 0));
        // Pure green is far from white and from both spots, so the search fails.
        assertEquals("-1,-1", OCR.Findcolor(bitmap, "00FF00", "", 16, 0));
    }

    @Test
    public void findsMultiPointColour() {
        Bitmap bitmap = spots();
        // Each offset is "dx|dy|RRGGBB" measured from the first colour's point: from (3, 4), 7|1
        // reaches (10, 5), which is ABCDEF, and -3|-4 reaches (0, 0), which is white.
        assertEquals("3,4", OCR.FindMultiColor(bitmap, "123456", "7|1|ABCDEF,-3|-4|FFFFFF", "0,0,19,11", 4, 0));
        // 7|2 reaches (10, 6), which is white, so the only 123456 pixel fails its second point.
        assertEquals("-1,-1", OCR.FindMultiColor(bitmap, "123456", "7|2|ABCDEF", "", 4, 0));
        // The region starts at x = 4, which excludes (3, 4), the only pixel of the first colour.
        assertEquals("-1,-1", OCR.FindMultiColor(bitmap, "123456", "7|1|ABCDEF", "4,0,19,11", 4, 0));
    }

    @Test
    public void detectsObjectsAfterYoloinit() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                // Two filled red rectangles: x 5..14 by y 5..11, and x 20..29 by y 15..34. Their
                // boxes appear below with exclusive right and bottom edges, 15,12 and 30,35.
                if (x >= 5 && x < 15 && y >= 5 && y < 12 || x >= 20 && x < 30 && y >= 15 && y < 35) {
                    bitmap.setPixel(x, y, Color.RED);
                }
            }
        }
        // Releasing first clears anything an earlier test loaded, so detection before Yoloinit
        // answers an empty JSON array.
        OCR.releaseOCR();
        assertEquals("[]", OCR.Yolo_detect(bitmap));
        // Yoloinit needs the model files under /sdcard/evritia/model/, which Releaseassets writes.
        OCR.Releaseassets(OCR.class);
        File names = File.createTempFile("names", ".txt");
        names.deleteOnExit();
        // The blank line between the labels is skipped, so "car" is the first label.
        Files.writeString(names.toPath(), "car\n\nperson\n");
        String model = "/sdcard/evritia/model/";
        // The names file does not exist under this path, so initialisation fails even though both
        // model files are present.
        assertFalse(OCR.Yoloinit(RuntimeEnvironment.getApplication(), model + "ocrv2.0_det-op.bin",
                model + "ocrv2.0_det-op.param", "", names.getPath() + ".missing"));
        assertTrue(OCR.Yoloinit(RuntimeEnvironment.getApplication(), model + "ocrv2.0_det-op.bin",
                model + "ocrv2.0_det-op.param", "", names.getPath()));
        // Each filled rectangle covers its whole box, which gives a score of 100.0%; both objects
        // take the first label, "car".
        assertEquals("[{\"Text\":\"car\",\"Coordinate\":[[5,5],[15,5],[15,12],[5,12]],\"BoxScore\":\"100.0%\"},"
                + "{\"Text\":\"car\",\"Coordinate\":[[20,15],[30,15],[30,35],[20,35]],\"BoxScore\":\"100.0%\"}]",
                OCR.Yolo_detect(bitmap));
    }
}
