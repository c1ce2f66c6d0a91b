/*
 * Java face of the native "jumpfirencnn" library. Most members are native declarations for text
 * detection, YOLO object detection, colour checks, template image search and image filters that
 * work on file paths. The few Java methods adapt arguments or results. Init and yoloinit forward
 * to the native init calls. Detect turns percent values into fractions. YOLODetect turns native
 * boxes into a JSON string. Obj and yoloObj are the result records that the native detect calls
 * return.
 */
package com.evritia.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCREngine
{
    public OCREngine()
    {
    }

    public native boolean init(Context context, int thread, String model, String param, boolean flag);

    /**
     * Forwards every argument unchanged to the native init and returns its success flag.
     */
    public boolean Init(Context context, int thread, String model, String param, boolean flag) {
        return this.init(context, thread, model, param, flag);
    }

    //==============yolo===============
    public boolean yoloinit(Context context, String model, String param, String word, String names, boolean h2){
        return this.yoloInit(context, model, param, word, names, h2);
    }

    /**
     * Builds one JSON object per detection, holding "Text", "Coordinate" and "BoxScore". Worked
     * example: x=10.7, y=20.2, w=30.5, h=40.9, prob=0.876 gives the corners [10,20], [41,20],
     * [41,61], [10,61] and the score "87.0%".
     */
    public String YOLODetect(Bitmap bitmap) throws JSONException {
        // An empty array gives "[]". A null array would throw NullPointerException at
        // objects.length.
        yoloObj[] objects = yoloDetect(bitmap);
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < objects.length; i++) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Text", objects[i].label);
            JSONArray coordinateJson = new JSONArray();

            // Corners go clockwise from the top-left. Each sum is cast to int only after adding,
            // so every coordinate is truncated once.
            JSONArray coordinateTopLeft = new JSONArray();
            coordinateTopLeft.put((int) objects[i].x);
            coordinateTopLeft.put((int) objects[i].y);
            coordinateJson.put(coordinateTopLeft);

            JSONArray coordinateTopRight = new JSONArray();
            coordinateTopRight.put((int) (objects[i].x + objects[i].w));
            coordinateTopRight.put((int) objects[i].y);
            coordinateJson.put(coordinateTopRight);

            JSONArray coordinateBottomRight = new JSONArray();
            coordinateBottomRight.put((int) (objects[i].x + objects[i].w));
            coordinateBottomRight.put((int) (objects[i].y + objects[i].h));
            coordinateJson.put(coordinateBottomRight);

            JSONArray coordinateBottomLeft = new JSONArray();
            coordinateBottomLeft.put((int) objects[i].x);
            coordinateBottomLeft.put((int) (objects[i].y + objects[i].h));
            coordinateJson.put(coordinateBottomLeft);

            jsonObject.put("Coordinate", coordinateJson);
            // Math.floor returns a double, so the text always carries ".0", as in "87.0%".
            jsonObject.put("BoxScore", Math.floor(objects[i].prob * 100) + "%");
            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }
    public native yoloObj[] yoloDetect(Bitmap bitmap);
    public native boolean yoloInit(Context context, String model, String param, String word, String names, boolean h2);


    // 百分比参数转换为 0~1 的小数后传入
    public Obj[] Detect(Bitmap bitmap, int firstPercent, int secondPercent) {
        // Uses float division, so 60 and 30 become 0.6f and 0.3f. Integer division would make both
        // 0.
        return this.detect(bitmap, firstPercent / 100.0F, secondPercent / 100.0F);
    }

    public native Bitmap Binarizationcolor(Bitmap bitmap, String sampledata, boolean blackmode);

    public native boolean Cmpcolor(Bitmap bitmap, String color, String allowableError,int x ,int y);

    public native String Gettargetcolor(Bitmap bitmap, int x, int y);

    public native String FTDf(Bitmap bitmap, Bitmap sampledata, boolean gray);

    public native Obj[] detect(Bitmap bitmap, float firstRatio, float secondRatio);

    public native String findImages(Bitmap bitmap, String template, float similarity, boolean gray);
    public native String findmImages(Bitmap bitmap, String template, float similarity, boolean gray);

    public native String findImage(int dx, int dy, Bitmap bitmap, String template, float similarity, boolean gray);
    public native String findmImage(Bitmap bitmap, String template, float similarity, boolean gray);


    public native String findcolor(Bitmap bitmap, String sampledata, String region, int deviation, float distance);

    public native String lineDetection(Bitmap bitmap, boolean blackmode, int hp,int vp,int ramm);
    public native String FindMultiColor(Bitmap bitmap, String firstColor, String offsetColor, String region, int deviation, float distance);
    public native boolean grayImage(String inputPath, String outputPath);
    public native boolean resizeImage(String inputPath, String outputPath, float scale);
    public native boolean borderColor(String inputPath, String outputPath);
    public native boolean Binarization(String inputPath, String outputPath, int threshold, int maxval, boolean blackmode);
    public native int GetContoursPic(String inputPath, String outputPath);
    public native boolean Sobel(String inputPath, String outputPath, int dx, int dy, int ksize);
    public native int downloadc(String inputPath, String outputPath);
    public native void release();


    /**
     * Holds a detected region as four corner points (x0,y0 through x3,y3), plus its label and
     * score. It is a non-static inner class, so each instance belongs to an OCREngine instance.
     */
    public class Obj
    {
        public float x0;
        public float y0;
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public float x3;
        public float y3;
        public String label;
        public float prob;
    }

    /**
     * Box in top-left, width and height form. YOLODetect turns it into four corner points.
     */
    public class yoloObj
    {
        public float x; //x position (top-left corner)
        public float y; //y position (top-left corner)
        public float w; //bounding box width
        public float h; //bounding box height
        public String label; //text label for the recognized object
        public float prob; //probability score for the detected object
    }

    static {
        // Runs once at class load, so the native methods above only work after "jumpfirencnn" has
        // loaded.
        System.loadLibrary("jumpfirencnn");
    }
}
