/*
 * Stand-in for the native library jumpfirencnn: a Robolectric shadow of OCREngine that replaces
 * its static block, so the library is not loaded, and its native methods. Text reading hands on
 * to Debian's tesseract; the models that init and yoloInit name are checked but not read. Colours
 * are "RRGGBB" hex strings, with "0x" or "#" allowed before them. Picture finding, lines and image
 * files are computed from the pixels; downloads go through HttpURLConnection.
 */
package com.fh.jumpfiretool.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evritia.ocr.OCREngine;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each instance keeps two pieces of state that gate its detectors. The flag loaded is set by init
 * when both the model and param files exist, and it lets detect run tesseract. The list yoloLabels
 * is filled by yoloInit and lets yoloDetect flood-fill regions. release clears both, so each
 * detector returns an empty array until its init is called again. The file filters decode through
 * decode and save through write, so they return false when the input is not a file or the image
 * cannot be written.
 */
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
                write(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight(), png.getPath());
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

    /** True when each channel of the pixel at (x, y) is within that channel of allowableError. */
    @Implementation
    protected boolean Cmpcolor(Bitmap bitmap, String color, String allowableError, int x, int y) {
        return near(bitmap.getPixel(x, y), rgb(color), rgb(allowableError));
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

    /** Every position of the template at or above similarity, rows from the top, none overlapping. */
    @Implementation
    protected String findImages(Bitmap bitmap, String template, float similarity, boolean gray) {
        String hits = hits(bitmap, BitmapFactory.decodeFile(template), similarity, gray);
        return hits.isEmpty() ? "-1,-1" : hits;
    }

    @Implementation
    protected String findmImages(Bitmap bitmap, String templates, float similarity, boolean gray) {
        StringBuilder result = new StringBuilder();
        boolean found = false;
        for (String template : templates.split("\\|")) {
            String hits = hits(bitmap, BitmapFactory.decodeFile(template), similarity, gray);
            found |= !hits.isEmpty();
            result.append(hits.isEmpty() ? "|-1,-1" : hits);
        }
        return found ? result.toString() : "-1,-1";
    }

    /** The best position, with dx and dy added, when it is at or above similarity. */
    @Implementation
    protected String findImage(int dx, int dy, Bitmap bitmap, String template, float similarity, boolean gray) {
        float[] best = best(bitmap, BitmapFactory.decodeFile(template), gray);
        return best[2] >= similarity ? (int) best[0] + dx + "," + ((int) best[1] + dy) : "-1,-1";
    }

    @Implementation
    protected String findmImage(Bitmap bitmap, String templates, float similarity, boolean gray) {
        StringBuilder result = new StringBuilder();
        boolean found = false;
        for (String template : templates.split("\\|")) {
            String best = findImage(0, 0, bitmap, template, similarity, gray);
            found |= !best.equals("-1,-1");
            result.append('|').append(best);
        }
        return found ? result.toString() : "-1,-1";
    }

    /** The template's best position "x,y,zx,zy": its top-left corner and the match's centre. */
    @Implementation
    protected String FTDf(Bitmap bitmap, Bitmap template, boolean gray) {
        float[] best = best(bitmap, template, gray);
        int x = (int) best[0];
        int y = (int) best[1];
        return x + "," + y + "," + (x + template.getWidth() / 2) + "," + (y + template.getHeight() / 2);
    }

    /** Rows with at least hp line pixels, then columns with at least vp, as "x1,y1,x2,y2" joined by "|". */
    @Implementation
    protected String lineDetection(Bitmap bitmap, boolean blackmode, int hp, int vp, int ramm) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        int[] rows = new int[h];
        int[] columns = new int[w];
        for (int i = 0; i < pixels.length; i++) {
            if (gray(pixels[i]) < 128 == blackmode) {
                rows[i / w]++;
                columns[i % w]++;
            }
        }
        List<String> lines = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            if (rows[y] >= hp) {
                lines.add("0," + y + "," + (w - 1) + "," + y);
            }
        }
        for (int x = 0; x < w; x++) {
            if (columns[x] >= vp) {
                lines.add(x + ",0," + x + "," + (h - 1));
            }
        }
        return String.join("|", lines);
    }

    @Implementation
    protected boolean grayImage(String inputPath, String outputPath) {
        Bitmap in = decode(inputPath);
        if (in == null) {
            return false;
        }
        int[] pixels = pixels(in);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = grayPixel(gray(pixels[i]));
        }
        return write(pixels, in.getWidth(), in.getHeight(), outputPath);
    }

    /** Nearest neighbour to round(w * scale) by round(h * scale). */
    @Implementation
    protected boolean resizeImage(String inputPath, String outputPath, float scale) {
        Bitmap in = decode(inputPath);
        if (in == null) {
            return false;
        }
        int w = in.getWidth();
        int h = in.getHeight();
        int nw = Math.round(w * scale);
        int nh = Math.round(h * scale);
        int[] pixels = pixels(in);
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                out[y * nw + x] = pixels[Math.min(h - 1, y * h / nh) * w + Math.min(w - 1, x * w / nw)];
            }
        }
        return write(out, nw, nh, outputPath);
    }

    /** White where a pixel differs from its right or lower neighbour, black elsewhere. */
    @Implementation
    protected boolean borderColor(String inputPath, String outputPath) {
        Bitmap in = decode(inputPath);
        if (in == null) {
            return false;
        }
        int w = in.getWidth();
        int[] pixels = pixels(in);
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            boolean border = i % w < w - 1 && pixels[i + 1] != pixels[i]
                    || i + w < pixels.length && pixels[i + w] != pixels[i];
            out[i] = grayPixel(border ? 255 : 0);
        }
        return write(out, w, in.getHeight(), outputPath);
    }

    /** Gray above threshold becomes maxval and the rest 0; the other way round when blackmode. */
    @Implementation
    protected boolean Binarization(String inputPath, String outputPath, int threshold, int maxval, boolean blackmode) {
        Bitmap in = decode(inputPath);
        if (in == null) {
            return false;
        }
        int[] pixels = pixels(in);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = grayPixel(gray(pixels[i]) > threshold != blackmode ? maxval : 0);
        }
        return write(pixels, in.getWidth(), in.getHeight(), outputPath);
    }

    /** The 3x3 Sobel of the gray image: |gx| when dx > 0 plus |gy| when dy > 0, clipped to 255. */
    @Implementation
    protected boolean Sobel(String inputPath, String outputPath, int dx, int dy, int ksize) {
        Bitmap in = decode(inputPath);
        if (in == null) {
            return false;
        }
        int w = in.getWidth();
        int h = in.getHeight();
        int[] pixels = pixels(in);
        int[] out = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[][] g = new int[3][3];
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 3; i++) {
                        int px = Math.max(0, Math.min(w - 1, x + i - 1));
                        int py = Math.max(0, Math.min(h - 1, y + j - 1));
                        g[j][i] = gray(pixels[py * w + px]);
                    }
                }
                int gx = g[0][2] + 2 * g[1][2] + g[2][2] - g[0][0] - 2 * g[1][0] - g[2][0];
                int gy = g[2][0] + 2 * g[2][1] + g[2][2] - g[0][0] - 2 * g[0][1] - g[0][2];
                int value = (dx > 0 ? Math.abs(gx) : 0) + (dy > 0 ? Math.abs(gy) : 0);
                out[y * w + x] = grayPixel(Math.min(255, value));
            }
        }
        return write(out, w, h, outputPath);
    }

    /** HTTP GET of url, its body written to outPath: the response code, or -1 when that fails. */
    @Implementation
    protected int downloadc(String url, String outPath) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code < 400) {
                    try (InputStream body = connection.getInputStream()) {
                        Files.copy(body, Path.of(outPath), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                return code;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /** Each position of the template at or above similarity, as "|x,y", skipping overlaps. */
    private static String hits(Bitmap bitmap, Bitmap template, float similarity, boolean gray) {
        StringBuilder result = new StringBuilder();
        List<int[]> taken = new ArrayList<>();
        int[] pixels = pixels(bitmap);
        int[] tpl = pixels(template);
        int tw = template.getWidth();
        int th = template.getHeight();
        for (int y = 0; y + th <= bitmap.getHeight(); y++) {
            search:
            for (int x = 0; x + tw <= bitmap.getWidth(); x++) {
                for (int[] hit : taken) {
                    if (Math.abs(hit[0] - x) < tw && Math.abs(hit[1] - y) < th) {
                        continue search;
                    }
                }
                if (similarity(pixels, bitmap.getWidth(), tpl, tw, x, y, gray) >= similarity) {
                    taken.add(new int[] {x, y});
                    result.append('|').append(x).append(',').append(y);
                }
            }
        }
        return result.toString();
    }

    /** {x, y, similarity} of the template's best position; similarity -1 when it does not fit. */
    private static float[] best(Bitmap bitmap, Bitmap template, boolean gray) {
        float[] best = {-1, -1, -1};
        int[] pixels = pixels(bitmap);
        int[] tpl = pixels(template);
        for (int y = 0; y + template.getHeight() <= bitmap.getHeight(); y++) {
            for (int x = 0; x + template.getWidth() <= bitmap.getWidth(); x++) {
                float s = similarity(pixels, bitmap.getWidth(), tpl, template.getWidth(), x, y, gray);
                if (s > best[2]) {
                    best = new float[] {x, y, s};
                }
            }
        }
        return best;
    }

    /** 1 - the mean absolute difference of R, G and B (or of gray) / 255, template at (x, y). */
    private static float similarity(int[] pixels, int w, int[] tpl, int tw, int x, int y, boolean gray) {
        long sum = 0;
        for (int i = 0; i < tpl.length; i++) {
            int p = pixels[(y + i / tw) * w + x + i % tw];
            int t = tpl[i];
            if (gray) {
                sum += Math.abs(gray(p) - gray(t));
            } else {
                for (int shift = 0; shift <= 16; shift += 8) {
                    sum += Math.abs((p >> shift & 0xFF) - (t >> shift & 0xFF));
                }
            }
        }
        return 1f - sum / (255f * tpl.length * (gray ? 1 : 3));
    }

    /** The decoded file, or null where there is none: Robolectric's BitmapFactory makes one up. */
    private static Bitmap decode(String path) {
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    private static int gray(int pixel) {
        return (299 * (pixel >> 16 & 0xFF) + 587 * (pixel >> 8 & 0xFF) + 114 * (pixel & 0xFF)) / 1000;
    }

    private static int grayPixel(int value) {
        return 0xFF000000 | value << 16 | value << 8 | value;
    }

    /** Writes the pixels as PNG, or JPEG when the name ends in .jpg or .jpeg. */
    private static boolean write(int[] pixels, int w, int h, String outputPath) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        String name = outputPath.toLowerCase();
        try {
            return ImageIO.write(image, name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpeg" : "png",
                    new File(outputPath));
        } catch (IOException e) {
            return false;
        }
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
