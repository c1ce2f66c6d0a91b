/*
 * Stand-in for the native library jumpfirencnn: a Robolectric shadow of OCREngine that replaces
 * its static block, so the library is not loaded, and its native methods. Text reading hands on
 * to Debian's tesseract; the models that init names are checked but not read.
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

    static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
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
