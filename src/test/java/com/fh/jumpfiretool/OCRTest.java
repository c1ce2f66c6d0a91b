/*
 * Renders known text with AWT into a temporary PNG. Before every test it also releases the model
 * files and starts the text engine. The image is read as a path, as a Base64 string and as a
 * Bitmap, and the labels and corners are compared with the glyphs' ink boxes, allowing 3 pixels.
 * String results give one line per '$' with '|'-separated fields; JSON results give Text and
 * Coordinate entries. Offsets shift the corners, and a nonzero last argument rotates them. Other
 * tests cover colour-filtered reading, reading after release, the log file, and copying model
 * files from the class path and from Android assets.
 */
package com.fh.jumpfiretool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evritia.ocr.evritiaOCR;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Text reading through the OCR facade, and the release of the model files and assets. */
@RunWith(RobolectricTestRunner.class)
public class OCRTest {
    static final String MODEL = "/sdcard/evritia/model/";
    /**
     * The log that initocr rewrites and that Releaseassets writes to.
     */
    static final Path LOG = Path.of("/sdcard/jumpfirelog.txt");
    static final String[] WORDS = {"HELLO WORLD", "OPEN THE DOOR"};
    /**
     * Valid Base64 whose decoded bytes are plain text, not an image.
     */
    static final String NOT_IMAGE = Base64.getEncoder().encodeToString("not an image".getBytes());

    private final Context context = RuntimeEnvironment.getApplication();
    private File png;
    private Rectangle[] boxes;

    @Before
    public void start() throws IOException {
        OCR.Releaseassets(OCR.class);
        // One thread and the detection model pair; this must succeed, or every test below is
        // meaningless.
        assertTrue(OCR.initocr(context, 1, MODEL + "ocrv2.0_det-op.bin", MODEL + "ocrv2.0_det-op.param"));
        png = File.createTempFile("text", ".png");
        png.deleteOnExit();
        boxes = drawText(png, new Color[] {Color.BLACK}, WORDS);
    }

    /** Draws the lines 40 px high on white, in the colours given in turn, and gives their ink boxes. */
    static Rectangle[] drawText(File png, Color[] colors, String... lines) throws IOException {
        // 80 pixels per line plus 20; two lines give 180, with baselines at 70 and 150.
        BufferedImage image = new BufferedImage(640, 80 * lines.length + 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        Rectangle[] boxes = new Rectangle[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Colours repeat in turn through i % colors.length, so one colour serves every line.
            g.setColor(colors[i % colors.length]);
            g.drawString(lines[i], 20, 70 + 80 * i);
            // The pixel bounds of the glyphs drawn at the same baseline give the ink box, which is
            // tighter than the font's line height.
            boxes[i] = g.getFont().createGlyphVector(g.getFontRenderContext(), lines[i])
                    .getPixelBounds(g.getFontRenderContext(), 20, 70 + 80 * i);
        }
        ImageIO.write(image, "png", png);
        return boxes;
    }

    /** The box's corners clockwise from top-left, shifted by (dx, dy). */
    static double[] corners(Rectangle r, int dx, int dy) {
        int right = r.x + r.width;
        int bottom = r.y + r.height;
        // For example, a box at (20, 40), 240 wide and 30 high, moved by (100, 50), gives {120,90,
        // 360,90, 360,120, 120,120}.
        return new double[] {r.x + dx, r.y + dy, right + dx, r.y + dy, right + dx, bottom + dy, r.x + dx, bottom + dy};
    }

    /** Checks each entry's Text and Coordinate against the expected labels and corners. */
    static void assertJson(String json, String[] labels, double[]... expected) throws Exception {
        JSONArray array = new JSONArray(json);
        assertEquals(labels.length, array.length());
        for (int i = 0; i < labels.length; i++) {
            JSONObject entry = array.getJSONObject(i);
            assertEquals(labels[i], entry.getString("Text"));
            JSONArray points = entry.getJSONArray("Coordinate");
            double[] actual = new double[8];
            for (int p = 0; p < 8; p++) {
                // p / 2 picks the corner and p % 2 picks x or y, which flattens [[x0,y0],...] into
                // the same order that corners gives.
                actual[p] = points.getJSONArray(p / 2).getDouble(p % 2);
            }
            // A tolerance of 3 pixels allows the read box to differ slightly from the ink box.
            assertArrayEquals(expected[i], actual, 3);
        }
    }

    private Bitmap bitmap() {
        return BitmapFactory.decodeFile(png.getPath());
    }

    private String base64() throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));
    }

    @Test
    public void initocrStartsFreshLogAndNeedsBothModelFiles() throws IOException {
        // The old content must be gone after initocr, which shows that it starts the log afresh
        // rather than appending.
        Files.writeString(LOG, "old entry");
        assertTrue(OCR.initocr(context, 1, MODEL + "ocrv2.0_rec-op.bin", MODEL + "ocrv2.0_rec-op.param"));
        String log = Files.readString(LOG);
        assertTrue(log.contains("begin..."));
        assertFalse(log.contains("old entry"));
        // A missing model file makes initialisation fail even though the param file exists.
        assertFalse(OCR.initocr(context, 1, MODEL + "missing.bin", MODEL + "ocrv2.0_rec-op.param"));
    }

    @Test
    public void readsTextAsLabelCornersAndConfidence() throws Exception {
        // The same PNG goes in three ways; all three must give the same text.
        for (String read : new String[] {OCR.OCR_Path_str(png.getPath(), 0, 0),
                OCR.OCR_Base64_str(base64(), 0, 0), OCR.OCR_Bitmap_str(bitmap(), 0, 0)}) {
            // '$' separates lines; within a line, the fields are the label, 8 corner numbers and
            // the confidence text.
            String[] lines = read.split("\\$");
            assertEquals(2, lines.length);
            for (int i = 0; i < 2; i++) {
                String[] fields = lines[i].split("\\|");
                assertEquals(WORDS[i], fields[0]);
                double[] actual = Arrays.stream(fields, 1, 9).mapToDouble(Double::parseDouble).toArray();
                assertArrayEquals(corners(boxes[i], 0, 0), actual, 3);
                // The confidence field starts with a fixed prefix followed by a fraction below 1.
                assertTrue(fields[9].startsWith("可信度:0."));
            }
        }
        // An empty path or a null bitmap gives a real null.
        assertNull(OCR.OCR_Path_str("", 0, 0));
        assertNull(OCR.OCR_Bitmap_str(null, 0, 0));
        // As on a device, a missing file or bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A path or Base64 string that does not decode gives the string "null", unlike the empty
        // input above.
        assertEquals("null", OCR.OCR_Path_str(png.getPath() + ".missing", 0, 0));
        assertEquals("null", OCR.OCR_Base64_str(NOT_IMAGE, 0, 0));
    }

    @Test
    public void readsTextAsJsonWithOffsetsAndRotation() throws Exception {
        double[][] plain = {corners(boxes[0], 0, 0), corners(boxes[1], 0, 0)};
        // The two numbers before the ratio arguments, 100 and 50, are added to every x and every
        // y.
        double[][] shifted = {corners(boxes[0], 100, 50), corners(boxes[1], 100, 50)};
        assertJson(OCR.OCR_Path_json(png.getPath(), 0, 0), WORDS, plain);
        assertJson(OCR.OCR_Base64_json(base64(), 0, 0), WORDS, plain);
        assertJson(OCR.OCR_Bitmap_json(bitmap(), 100, 50, 0, 0), WORDS, shifted);
        assertJson(OCR.evritia.Detect_Bitmap_Json(bitmap(), 0, 0), WORDS, plain);
        assertJson(OCR.evritia.Detects_Bitmap_Json(bitmap(), 0, 0, 100, 50, 0), WORDS, shifted);
        // dir != 0: (h - y3 + x, x0 + y), (h - y0 + x, x0 + y), (h - y0 + x, x2 + y), (h - y3 + x, x2 + y)
        Bitmap bitmap = bitmap();
        double[][] rotated = new double[2][];
        for (int i = 0; i < 2; i++) {
            double[] c = corners(boxes[i], 0, 0);
            double h = bitmap.getHeight();
            // c[7] is the bottom, c[1] the top, c[0] the left and c[4] the right. With h = 180 and
            // a box left 20, top 40, right 260, bottom 70, the corners are (210, 70), (240, 70),
            // (240, 310) and (210, 310).
            rotated[i] = new double[] {h - c[7] + 100, c[0] + 50, h - c[1] + 100, c[0] + 50,
                    h - c[1] + 100, c[4] + 50, h - c[7] + 100, c[4] + 50};
        }
        assertJson(OCR.evritia.Detects_Bitmap_Json(bitmap, 0, 0, 100, 50, 1), WORDS, rotated);
        assertNull(OCR.OCR_Path_json("", 0, 0));
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals("null", OCR.OCR_Path_json(png.getPath() + ".missing", 0, 0));
        assertEquals("null", OCR.OCR_Base64_json(NOT_IMAGE, 0, 0));
    }

    @Test
    public void readsLabelsOnly() {
        // Only the labels, in reading order, joined by '$'.
        assertEquals("HELLO WORLD$OPEN THE DOOR", OCR.OCR_bitmap_StrNoCoordinate(bitmap(), 0, 0));
    }

    @Test
    public void readsTextOfOneColour() throws Exception {
        String[] words = {"RED APPLE", "BLUE OCEAN"};
        Rectangle[] drawn = drawText(png, new Color[] {new Color(0xE01010), Color.BLUE}, words);
        // "RRGGBB-TTTTTT" keeps only the red line, so there is a single record of exactly 10
        // fields.
        String[] fields = OCR.OCR_targetcolor_Str(bitmap(), "E01010-101010", true, 0, 0).split("\\|");
        assertEquals(10, fields.length);
        assertEquals(words[0], fields[0]);
        double[] actual = Arrays.stream(fields, 1, 9).mapToDouble(Double::parseDouble).toArray();
        assertArrayEquals(corners(drawn[0], 0, 0), actual, 3);
        // With no tolerance the colour must match exactly, and this form returns the blue line's
        // label alone.
        assertEquals(words[1], OCR.OCR_targetcolor_StrX(bitmap(), "0x0000FF", true, 0, 0));
        // E01010 lies 0x10 from F00000 in each channel, within 0x20, so the red line is still
        // found.
        assertJson(OCR.OCR_targetcolor_Json(bitmap(), "#F00000-202020", true, 0, 0),
                new String[] {words[0]}, corners(drawn[0], 0, 0));
    }

    @Test
    public void readsNothingAfterRelease() throws Exception {
        // After release, string reading gives "" and JSON reading gives "[]", rather than null.
        OCR.releaseOCR();
        assertEquals("", OCR.OCR_Bitmap_str(bitmap(), 0, 0));
        assertEquals("[]", OCR.OCR_Path_json(png.getPath(), 0, 0));
    }

    @Test
    public void releasesModelFilesFromClassPath() throws IOException {
        // start() has already released the files, so listFiles is not null here; the folders are
        // removed so that Releaseassets must create them again.
        for (File file : new File(MODEL).listFiles()) {
            file.delete();
        }
        new File(MODEL).delete();
        new File("/sdcard/evritia").delete();
        OCR.Releaseassets(OCR.class);
        for (String name : new String[] {"ocrv2.0_det-op.param", "ocrv2.0_rec-op.param",
                "ocrv2.0_det-op.bin", "ocrv2.0_rec-op.bin", "keys.txt"}) {
            // Each released file must equal its source under src/main/assets, which is read
            // relative to the working directory.
            assertEquals(Files.readString(Path.of("src/main/assets", name)), Files.readString(Path.of(MODEL, name)));
        }
        // The log must hold the message that Releaseassets writes on success.
        assertTrue(Files.readString(LOG).contains("模型释放成功"));
        File copy = File.createTempFile("keys", ".txt");
        // Takes a class-path resource name, with a leading slash, and copies it to any path.
        OCR.copyFileFromAssets("/assets/keys.txt", copy.getPath());
        assertEquals(Files.readString(Path.of("src/main/assets/keys.txt")), Files.readString(copy.toPath()));
    }

    @Test
    public void releasesMatchingAndroidAssets() {
        evritiaOCR ocr = new evritiaOCR();
        // Each row is a glob and then the names it must release in sorted order; a plain name
        // matches only itself.
        String[][] patterns = {{"*.txt", "keys.txt"}, {"*det*", "ocrv2.0_det-op.bin", "ocrv2.0_det-op.param"},
                {"ocrv2.0_rec*", "ocrv2.0_rec-op.bin", "ocrv2.0_rec-op.param"}, {"keys.txt", "keys.txt"}};
        for (String[] pattern : patterns) {
            // '*' is replaced by '_' so that each pattern gets its own valid folder name under the
            // cache directory.
            File out = new File(ocr.GetCacheDir(context), pattern[0].replace('*', '_'));
            out.mkdirs();
            ocr.releaseAssets(context, pattern[0], out.getPath());
            String[] names = out.list();
            Arrays.sort(names);
            assertArrayEquals(Arrays.copyOfRange(pattern, 1, pattern.length), names);
        }
    }
}
