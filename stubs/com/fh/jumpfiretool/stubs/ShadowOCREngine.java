/*
 * Stand-in for the native library jumpfirencnn: a Robolectric shadow of OCREngine that replaces
 * its static block, so the library is not loaded, and its native methods. Text reading hands on
 * to Debian's tesseract; the models that init and yoloInit name are checked but not read. Colours
 * are "RRGGBB" hex strings, with "0x" or "#" allowed before them.
 */
package com.fh.jumpfiretool.stubs;

import android.content.Context;
import android.graphics.Bitmap;

import com.evritia.ocr.OCREngine;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(OCREngine.class)
public class ShadowOCREngine {
    @RealObject private OCREngine real;
    private boolean loaded;
    /** The YOLO class labels, or null while no YOLO model is loaded. */
    private List<String> yoloLabels;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean init(Context context, int thread, String model, String param, boolean flag) {
        loaded = new File(model).exists() && new File(param).exists();
        return loaded;
    }

    @Implementation
    protected void release() {
        loaded = false;
        yoloLabels = null;
    }

    /** One Obj per text line that tesseract reads, with the mean word confidence as prob. */
    @Implementation
    protected OCREngine.Obj[] detect(Bitmap bitmap, float firstRatio, float secondRatio) {
        if (!loaded) {
            return new OCREngine.Obj[0];
        }
        Map<String, Line> lines = new LinkedHashMap<>();
        try {
            File png = File.createTempFile("ocr", ".png");
            try {
                ImageIO.write(toImage(bitmap), "png", png);
                Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String row;
                    while ((row = reader.readLine()) != null) {
                        // level page block par line word left top width height conf text
                        String[] f = row.split("\t");
                        if (f.length < 12 || !f[0].equals("5") || f[11].isBlank()) {
                            continue;
                        }
                        lines.computeIfAbsent(f[2] + "," + f[3] + "," + f[4], k -> new Line())
                                .add(f[11].trim(), Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                                        Integer.parseInt(f[8]), Integer.parseInt(f[9]), Float.parseFloat(f[10]));
                    }
                }
                process.waitFor();
            } finally {
                png.delete();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new OCREngine.Obj[0];
        }
        List<OCREngine.Obj> result = new ArrayList<>();
        for (Line line : lines.values()) {
            float prob = line.confidence / line.words.size() / 100f;
            if (prob < firstRatio) {
                continue;
            }
            OCREngine.Obj obj = real.new Obj();
            obj.label = String.join(" ", line.words);
            obj.x0 = line.left;
            obj.y0 = line.top;
            obj.x1 = line.right;
            obj.y1 = line.top;
            obj.x2 = line.right;
            obj.y2 = line.bottom;
            obj.x3 = line.left;
            obj.y3 = line.bottom;
            obj.prob = prob;
            result.add(obj);
        }
        return result.toArray(new OCREngine.Obj[0]);
    }

    @Implementation
    protected String Gettargetcolor(Bitmap bitmap, int x, int y) {
        return String.format("%06X", bitmap.getPixel(x, y) & 0xFFFFFF);
    }

    /** True when each channel of the pixel at (x, y) is within that channel of tolerance. */
    @Implementation
    protected boolean Cmpcolor(Bitmap bitmap, String color, String tolerance, int x, int y) {
        return near(bitmap.getPixel(x, y), rgb(color), rgb(tolerance));
    }

    /** sampledata is "RRGGBB-TTTTTT": the matching pixels black and the rest white, or the reverse. */
    @Implementation
    protected Bitmap Binarizationcolor(Bitmap bitmap, String sampledata, boolean blackmode) {
        String[] parts = sampledata.split("-");
        int color = rgb(parts[0]);
        int tolerance = parts.length > 1 ? rgb(parts[1]) : 0;
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = near(pixels[i], color, tolerance) == blackmode ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected String findcolor(Bitmap bitmap, String sampledata, String region, int deviation, float distance) {
        return FindMultiColor(bitmap, sampledata, "", region, deviation, distance);
    }

    /**
     * The first point of the region, rows from the top, where firstColor matches and each
     * "dx|dy|RRGGBB" of offsetColor matches at (x + dx, y + dy) inside the bitmap: "x,y" or "-1,-1".
     */
    @Implementation
    protected String FindMultiColor(Bitmap bitmap, String firstColor, String offsetColor, String region,
                                    int deviation, float distance) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        int d = Math.min(Math.max(deviation, 0), 255);
        int tolerance = d << 16 | d << 8 | d;
        List<int[]> points = new ArrayList<>();
        points.add(new int[] {0, 0, rgb(firstColor)});
        for (String offset : offsetColor.split(",")) {
            if (!offset.isBlank()) {
                String[] f = offset.split("\\|");
                points.add(new int[] {Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), rgb(f[2])});
            }
        }
        int[] area = {0, 0, w - 1, h - 1};
        if (!region.isBlank()) {
            String[] f = region.split(",");
            for (int i = 0; i < 4; i++) {
                area[i] = Math.max(0, Math.min(Integer.parseInt(f[i].trim()), i % 2 == 0 ? w - 1 : h - 1));
            }
        }
        for (int y = area[1]; y <= area[3]; y++) {
            search:
            for (int x = area[0]; x <= area[2]; x++) {
                for (int[] p : points) {
                    int px = x + p[0];
                    int py = y + p[1];
                    if (px < 0 || py < 0 || px >= w || py >= h || !near(pixels[py * w + px], p[2], tolerance)) {
                        continue search;
                    }
                }
                return x + "," + y;
            }
        }
        return "-1,-1";
    }

    /** True when model and param exist and names is readable; its non-empty lines are the labels. */
    @Implementation
    protected boolean yoloInit(Context context, String model, String param, String word, String names, boolean h2) {
        if (!new File(model).exists() || !new File(param).exists() || !Files.isReadable(Path.of(names))) {
            return false;
        }
        try {
            yoloLabels = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of(names))) {
                if (!line.isBlank()) {
                    yoloLabels.add(line.trim());
                }
            }
            return true;
        } catch (IOException e) {
            yoloLabels = null;
            return false;
        }
    }

    /** Each 4-connected region whose colour differs from the pixel at (0, 0) is one object. */
    @Implementation
    protected OCREngine.yoloObj[] yoloDetect(Bitmap bitmap) {
        if (yoloLabels == null) {
            return new OCREngine.yoloObj[0];
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        boolean[] seen = new boolean[pixels.length];
        List<OCREngine.yoloObj> result = new ArrayList<>();
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || pixels[start] == pixels[0]) {
                continue;
            }
            int minX = w, minY = h, maxX = 0, maxY = 0, count = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int x = i % w;
                int y = i / w;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                count++;
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && pixels[n] != pixels[0]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            OCREngine.yoloObj obj = real.new yoloObj();
            obj.x = minX;
            obj.y = minY;
            obj.w = maxX - minX + 1;
            obj.h = maxY - minY + 1;
            obj.label = yoloLabels.isEmpty() ? "" : yoloLabels.get(0);
            obj.prob = (float) count / (obj.w * obj.h);
            result.add(obj);
        }
        return result.toArray(new OCREngine.yoloObj[0]);
    }

    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        return pixels;
    }

    private static int rgb(String color) {
        String hex = color.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        } else if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        return Integer.parseInt(hex, 16) & 0xFFFFFF;
    }

    /** True when each of R, G and B differs by at most that channel of tolerance. */
    private static boolean near(int pixel, int color, int tolerance) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = pixel >> shift & 0xFF;
            int b = color >> shift & 0xFF;
            if (Math.abs(a - b) > (tolerance >> shift & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        BufferedImage image = new BufferedImage(w, bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, bitmap.getHeight(), pixels(bitmap), 0, w);
        return image;
    }

    /** The words of one tesseract line and the union of their boxes. */
    private static class Line {
        final List<String> words = new ArrayList<>();
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right;
        int bottom;
        float confidence;

        void add(String word, int x, int y, int w, int h, float conf) {
            words.add(word);
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x + w);
            bottom = Math.max(bottom, y + h);
            confidence += conf;
        }
    }
}
