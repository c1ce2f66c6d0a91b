/*
 * Builds PNG fixtures with AWT in temporary files before each test. It then checks template
 * matching on a decoded bitmap and on file paths, line detection, file-to-file image filters and
 * an HTTP download against a local server. Bitmap searches answer JSON lists of x/y points moved
 * by the given origin. A complete miss answers the bare string "-1,-1". A '|'-separated template
 * list gives entries for each template, with {-1,-1} for a template not found. Some tests make
 * Robolectric's BitmapFactory reject invalid data, so that a missing path decodes to null.
 */
package com.fh.jumpfiretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evritia.ocr.evritiaOCR;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Picture finding, line detection, image files and download, through OCR and evritiaOCR. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /**
     * This instance serves the methods that take file paths rather than bitmaps.
     */
    private final evritiaOCR ocr = new evritiaOCR();
    /** A 6x6 pattern drawn at (5, 5) and (40, 20) of the 60x40 screen; absent is drawn nowhere. */
    private String pattern;
    private String absent;
    private String screen;

    @Before
    public void draw() throws IOException {
        BufferedImage tile = new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB);
        BufferedImage other = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        // One pass over the 2400 screen indices whitens the screen; i / 5 % 5 wraps, so the same
        // pass also fills all 25 pixels of the green image.
        for (int i = 0; i < 60 * 40; i++) {
            image.setRGB(i % 60, i / 60, 0xFFFFFF);
            other.setRGB(i % 5, i / 5 % 5, 0x20A020);
        }
        for (int i = 0; i < 36; i++) {
            int x = i % 6;
            int y = i / 6;
            // Red steps by 40 across and green by 40 down, so all 36 tile pixels differ; for
            // example, (2, 3) is 0x507880. The tile therefore matches only where it is drawn.
            tile.setRGB(x, y, x * 40 << 16 | y * 40 << 8 | 0x80);
            image.setRGB(5 + x, 5 + y, tile.getRGB(x, y));
            image.setRGB(40 + x, 20 + y, tile.getRGB(x, y));
        }
        pattern = write(tile);
        absent = write(other);
        screen = write(image);
    }

    /**
     * Writes the image to a temporary PNG that is deleted at exit, and returns its path.
     */
    private static String write(BufferedImage image) throws IOException {
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private Bitmap screen() {
        return BitmapFactory.decodeFile(screen);
    }

    @Test
    public void findsPicturesOnBitmapWithOffsets() throws Exception {
        // The two hits (5, 5) and (40, 20) are moved by the origin (100, 200), and rows are
        // searched from the top.
        assertEquals("[{\"x\":105,\"y\":205},{\"x\":140,\"y\":220}]", OCR.FindpicToallres(screen(), 100, 200, pattern, 0.95f));
        // Each template's hits follow in list order, and the template that is never drawn adds one
        // {-1,-1} entry.
        assertEquals("[{\"x\":105,\"y\":205},{\"x\":140,\"y\":220},{\"x\":-1,\"y\":-1}]",
                OCR.FindpicsToallres(screen(), 100, 200, pattern + "|" + absent, 0.95f));
        // Both copies match perfectly; the answer is (5, 5), the earlier copy in row order, moved
        // by the origin.
        assertEquals("105,205", OCR.FindpicTobest(screen(), 100, 200, pattern, 0.95f));
        assertEquals("[{\"x\":-1,\"y\":-1},{\"x\":105,\"y\":205}]",
                OCR.FindpicsTobest(screen(), 100, 200, absent + "|" + pattern, 0.95f));
        // When nothing is found, the answer is the bare pair, not a JSON array.
        assertEquals("-1,-1", OCR.FindpicToallres(screen(), 100, 200, absent, 0.95f));
    }

    @Test
    public void findsPicturesInImageFile() throws Exception {
        // The path-based searches take no origin, so the hits keep their screen coordinates.
        assertEquals("[{\"x\":5,\"y\":5},{\"x\":40,\"y\":20}]", ocr.OpencvfindImages(screen, pattern, 0.95f, false));
        assertEquals("[{\"x\":5,\"y\":5},{\"x\":40,\"y\":20},{\"x\":-1,\"y\":-1}]",
                ocr.OpencvfindmImages(screen, pattern + "|" + absent, 0.95f, false));
        // This form gives one best position per template, rather than every hit.
        assertEquals("[{\"x\":5,\"y\":5},{\"x\":-1,\"y\":-1}]", ocr.OpencvfindmImage(screen, pattern + "|" + absent, 0.95f, false));
        assertEquals("5,5", ocr.OpencvfindImage(screen, pattern, 0.95f, false));
        assertEquals("-1,-1", ocr.OpencvfindImage(screen, absent, 0.95f, false));
        assertEquals("-1,-1", ocr.OpencvfindmImages(screen, absent, 0.95f, false));
        // As on a device, a missing file decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String missing = screen + ".missing";
        // Once a missing screen decodes to null, every path-based search answers the bare "-1,-1".
        assertEquals("-1,-1", ocr.OpencvfindImages(missing, pattern, 0.95f, false));
        assertEquals("-1,-1", ocr.OpencvfindmImages(missing, pattern, 0.95f, false));
        assertEquals("-1,-1", ocr.OpencvfindmImage(missing, pattern, 0.95f, false));
        assertEquals("-1,-1", ocr.OpencvfindImage(missing, pattern, 0.95f, false));
    }

    @Test
    public void contrastsPictures() throws Exception {
        // The 6x6 tile's top-left corner is (5, 5), and its centre is 5 + 6 / 2 = 8 on each axis.
        assertEquals("[{\"x\":5,\"y\":5,\"zx\":8,\"zy\":8}]", OCR.PicContrast(screen(), BitmapFactory.decodeFile(pattern), false));
    }

    @Test
    public void detectsLines() throws IOException {
        BufferedImage image = new BufferedImage(50, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 50 * 30; i++) {
            int x = i % 50;
            int y = i / 50;
            // Black fills column 20 and row 10. Row 10 has 50 dark pixels and column 20 has 30,
            // while every other row or column has just 1.
            image.setRGB(x, y, x == 20 || y == 10 ? 0 : 0xFFFFFF);
        }
        String path = write(image);
        // With blackmode, 50 ≥ 40 selects row 10 and 30 ≥ 25 selects column 20; rows are listed
        // before columns, each as "x1,y1,x2,y2".
        assertEquals("0,10,49,10|20,0,20,29", new OCR().lineDetection(BitmapFactory.decodeFile(path), true, 40, 25, 0));
        assertEquals("0,10,49,10|20,0,20,29", new OCR().lineDetection_path(path, true, 40, 25, 0));
        Bitmap blank = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A blank image has no lines, and the answer is null rather than an empty string.
        assertNull(new OCR().lineDetection(blank, true, 40, 25, 0));
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A path that does not decode also gives null.
        assertNull(new OCR().lineDetection_path(path + ".missing", true, 40, 25, 0));
    }

    @Test
    public void processesImageFiles() throws IOException {
        // Left half (200, 100, 50), right half white, 4x4.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, i % 4 < 2 ? 0xC86432 : 0xFFFFFF);
        }
        String in = write(image);
        String out = File.createTempFile("out", ".png").getPath();
        new File(out).deleteOnExit();
        assertTrue(ocr.GrayImage(in, out));
        // The gray of (200, 100, 50) is (299 * 200 + 587 * 100 + 114 * 50) / 1000 = 124200 / 1000
        // = 124.
        assertEquals(Color.rgb(124, 124, 124), BitmapFactory.decodeFile(out).getPixel(0, 0));
        assertTrue(ocr.resizeImage(in, out, 1.5f));
        // Scaling by 1.5 gives round(4 * 1.5) = 6 pixels across.
        assertEquals(6, BitmapFactory.decodeFile(out).getWidth());
        assertTrue(ocr.BorderColor(in, out));
        // (1, 3) differs from its right neighbour (2, 3), which is white, so it is marked as a
        // border.
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(out).getPixel(1, 3));
        // (0, 0) equals both its right neighbour and the pixel below it, so it stays black.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(out).getPixel(0, 0));
        assertTrue(ocr.Binarization(in, out, 128, 200, true));
        // With blackmode, the gray 124, which is not above the threshold 128, takes maxval 200.
        assertEquals(Color.rgb(200, 200, 200), BitmapFactory.decodeFile(out).getPixel(0, 0));
        // White has gray 255, above 128, so with blackmode it becomes 0.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(out).getPixel(3, 0));
        assertTrue(ocr.Sobel(in, out, 1, 0, 3));
        // At (1, 1) the 3x3 window spans two columns of gray 124 and one of 255, so gx = 4 * (255
        // - 124) = 524, which is clipped to 255.
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(out).getPixel(1, 1));
        // At (0, 1) the window is clamped to the left edge, so it sees only gray 124 and gx is 0.
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(out).getPixel(0, 1));
        // A missing input file makes the filter return false.
        assertFalse(ocr.GrayImage(in + ".missing", out));
    }

    @Test
    public void downloadsFile() throws IOException {
        // Port 0 lets the system pick a free loopback port; the port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/model.txt", exchange -> {
            byte[] body = "model body".getBytes(StandardCharsets.UTF_8);
            // The length sent is the body's exact byte count, so the client reads exactly "model
            // body".
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File out = File.createTempFile("download", ".txt");
            out.deleteOnExit();
            assertEquals(200, ocr.http_download(base + "/model.txt", out.getPath()));
            assertEquals("model body", Files.readString(out.toPath()));
            // No context matches this path, so the JDK server answers 404.
            assertEquals(404, ocr.http_download(base + "/missing.txt", out.getPath()));
        } finally {
            // Runs in finally so that the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
