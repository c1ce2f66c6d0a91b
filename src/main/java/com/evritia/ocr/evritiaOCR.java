/*
 * Wraps one OCREngine behind a facade for text detection, YOLO detection, template matching, color
 * search, image-file processing, downloads and asset copying. Input arrives as a file path, a
 * Base64 string or a Bitmap. It is decoded to a Bitmap and handed to the engine, and the engine's
 * result is reshaped: OCR results become "$"/"|" strings or JSON arrays, and template-matching
 * strings become JSON point lists. Every method uses the same engine field, so init, yoloinit and
 * releaseOCR affect every later call on this instance. Failures are reported with sentinel
 * strings: "null" for OCR and "-1,-1" for template matching.
 */
package com.evritia.ocr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class evritiaOCR {
    /**
     * The only engine this class uses. It is created along with the wrapper, so each evritiaOCR
     * instance carries its own engine state.
     */
    private  OCREngine evritia = new OCREngine();
    /**
     * Passes its arguments straight to the engine and returns the engine's own success flag.
     */
    public boolean init(Context mgr, int thread, String model, String param, boolean useGPU) {
        return evritia.Init(mgr, thread, model, param, useGPU);
    }
    /**
     * Delegates to the engine's release. The field still points at the same engine object
     * afterwards.
     */
    public void releaseOCR(){
        evritia.release();
    }

    /**
     * Forwards all five model-related arguments unchanged and returns the engine's flag.
     */
    public boolean yoloinit(Context mgr, String model, String param,String word, String names, boolean useGPU) {
        return evritia.yoloinit(mgr, model, param,word, names, useGPU);
    }


    /**
     * The engine call declares the checked JSONException. It is wrapped in a RuntimeException, so
     * this method declares nothing and callers see an unchecked failure.
     */
    public String yolodetect(Bitmap bitmap) {
        try {
            return evritia.YOLODetect(bitmap);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    //以下是ocr识别函数
    public String Detect_Path_Str(String path, int target_size, int max_size) {
        // Each detection becomes label|x0|y0|x1|y1|x2|y2|x3|y3|<confidence prefix>prob, and
        // detections are joined by "$". For example, two results give "A|…|prob$B|…|prob". An
        // empty path or an undecodable file returns the four-letter string "null", not Java null.
        // No detections gives "".
        String s = "";
        if (Objects.equals(path, "")) {
            return "null";
        }
        // decodeFile yields null when the file is missing or is not an image. That case is caught
        // by the check below.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        // This method owns the bitmap it decoded. It is recycled as soon as Detect returns,
        // because only the result array is needed for formatting.
        bitmap.recycle();
        String mark = "";
        // mark stays "" for the first entry and is "$" from then on, so the separator only appears
        // between entries, never in front of the first one.
        for (int i = 0; i < result.length; i++) {
            if (i > 0)
                mark = "$";
            s += mark + result[i].label + "|" + result[i].x0 + "|" + result[i].y0 + "|" + result[i].x1 + "|" + result[i].y1 + "|" + result[i].x2 + "|" + result[i].y2 + "|" + result[i].x3 + "|" + result[i].y3 + "|可信度:" + result[i].prob;
        }

        return s;
    }

    /**
     * Same output format as Detect_Path_Str. The caller's bitmap is not recycled here, so the
     * caller keeps ownership of it.
     */
    public String Detect_Bitmap_Str(Bitmap bitmap, int target_size, int max_size) {
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        String s = "";
        String mark = "";
        for (int i = 0; i < result.length; i++) {
            if (i > 0)
                mark = "$";
            s += mark + result[i].label + "|" + result[i].x0 + "|" + result[i].y0 + "|" + result[i].x1 + "|" + result[i].y1 + "|" + result[i].x2 + "|" + result[i].y2 + "|" + result[i].x3 + "|" + result[i].y3 + "|可信度:" + result[i].prob;
        }
        return s;
    }

    public String Detect_Bitmap_targetcolor_Str(Bitmap bitmap, String targetcolor, boolean blackmode, int target_size, int max_size) {
        if (bitmap == null) {
            return "null";
        }
        // The local reference is replaced by the bitmap the engine's color binarization returns,
        // and Detect runs on that processed image. Neither bitmap is recycled in this method.
        bitmap = Binarizationcolor(bitmap, targetcolor, blackmode);
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        String s = "";
        String mark = "";
        for (int i = 0; i < result.length; i++) {
            if (i > 0)
                mark = "$";
            s += mark + result[i].label + "|" + result[i].x0 + "|" + result[i].y0 + "|" + result[i].x1 + "|" + result[i].y1 + "|" + result[i].x2 + "|" + result[i].y2 + "|" + result[i].x3 + "|" + result[i].y3 + "|可信度:" + result[i].prob;
        }
        return s;
    }

    /**
     * Binarizes like Detect_Bitmap_targetcolor_Str, but keeps only the labels joined by "$", for
     * example "Hello$World", with no coordinates or scores.
     */
    public String Detect_Bitmap_targetcolor_StrX(Bitmap bitmap, String targetcolor, boolean blackmode, int target_size, int max_size) {
        if (bitmap == null) {
            return "null";
        }
        bitmap = Binarizationcolor(bitmap, targetcolor, blackmode);
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        String s = "";
        String mark = "";
        for (int i = 0; i < result.length; i++) {
            if (i > 0)
                mark = "$";
            s += mark + result[i].label;
        }
        return s;
    }

    /**
     * Label-only output, the same as the StrX variant, but the bitmap is passed to Detect as
     * given, without binarization.
     */
    public String Detect_Bitmap_StrNoCoordinate(Bitmap bitmap, int target_size, int max_size) {
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        String s = "";
        String mark = "";
        for (int i = 0; i < result.length; i++) {
            if (i > 0)
                mark = "$";
            s += mark + result[i].label;
        }
        return s;
    }


    //ocr识别Json
    public String Detect_targetcolor_Json(Bitmap bitmap, String targetcolor, boolean blackmode, int target_size, int max_size) throws JSONException {
        // Returns a JSON array with one object per detection. Each object has Text, Coordinate
        // (four [x,y] pairs in the corner order the inline comments give) and BoxScore. For
        // example: [{"Text":"A","Coordinate":[[x0,y0],[x1,y1],[x2,y2],[x3,y3]],"BoxScore":0.9}]. A
        // null bitmap returns the string "null".
        if (bitmap == null) {
            return "null";
        }
        bitmap = Binarizationcolor(bitmap, targetcolor, blackmode);
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < result.length; i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Text", result[i].label);
            JSONArray jsonZuobiao = new JSONArray();
            //左上
            JSONArray json1 = new JSONArray();
            json1.put(result[i].x0);
            json1.put(result[i].y0);

            jsonZuobiao.put(json1);
            //右上
            JSONArray json2 = new JSONArray();
            json2.put(result[i].x1);
            json2.put(result[i].y1);
            jsonZuobiao.put(json2);
            //右下
            JSONArray json3 = new JSONArray();
            json3.put(result[i].x2);
            json3.put(result[i].y2);
            jsonZuobiao.put(json3);
            //左下
            JSONArray json4 = new JSONArray();
            json4.put(result[i].x3);
            json4.put(result[i].y3);
            jsonZuobiao.put(json4);


            jsonObj.put("Coordinate", jsonZuobiao);

            // org.json's put rejects NaN numbers by throwing JSONException. Mapping NaN to
            // JSONObject.NULL keeps one bad score from aborting the whole array and serialises it
            // as JSON null.
            if (Double.isNaN(result[i].prob)) {
                // NaN == NaN会返回false,所以这么写
                // put null
                jsonObj.put("BoxScore", JSONObject.NULL);
            } else {
                jsonObj.put("BoxScore", result[i].prob);
            }

            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Same JSON shape as Detect_targetcolor_Json, without binarization. The caller's bitmap is not
     * recycled.
     */
    public String Detect_Bitmap_Json(Bitmap bitmap, int target_size, int max_size) throws JSONException {
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < result.length; i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Text", result[i].label);
            JSONArray jsonZuobiao = new JSONArray();
            //左上
            JSONArray json1 = new JSONArray();
            json1.put(result[i].x0);
            json1.put(result[i].y0);

            jsonZuobiao.put(json1);
            //右上
            JSONArray json2 = new JSONArray();
            json2.put(result[i].x1);
            json2.put(result[i].y1);
            jsonZuobiao.put(json2);
            //右下
            JSONArray json3 = new JSONArray();
            json3.put(result[i].x2);
            json3.put(result[i].y2);
            jsonZuobiao.put(json3);
            //左下
            JSONArray json4 = new JSONArray();
            json4.put(result[i].x3);
            json4.put(result[i].y3);
            jsonZuobiao.put(json4);


            jsonObj.put("Coordinate", jsonZuobiao);

            if (Double.isNaN(result[i].prob)) {
                // NaN == NaN会返回false,所以这么写
                // put null
                jsonObj.put("BoxScore", JSONObject.NULL);
            } else {
                jsonObj.put("BoxScore", result[i].prob);
            }

            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }


    /**
     * Adds x to every corner's x and y to every corner's y. This translates boxes found in a
     * cropped bitmap back into the frame the crop came from. With an offset of (100,50), a corner
     * at (10,20) is written as (110,70).
     */
    public String Detectx_Bitmap_Json(Bitmap bitmap, int target_size, int max_size, int x, int y) throws JSONException {
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < result.length; i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Text", result[i].label);
            JSONArray jsonZuobiao = new JSONArray();
            //左上
            JSONArray json1 = new JSONArray();
            json1.put(result[i].x0 + x);
            json1.put(result[i].y0 + y);

            jsonZuobiao.put(json1);
            //右上
            JSONArray json2 = new JSONArray();
            json2.put(result[i].x1 + x);
            json2.put(result[i].y1 + y);
            jsonZuobiao.put(json2);
            //右下
            JSONArray json3 = new JSONArray();
            json3.put(result[i].x2 + x);
            json3.put(result[i].y2 + y);
            jsonZuobiao.put(json3);
            //左下
            JSONArray json4 = new JSONArray();
            json4.put(result[i].x3 + x);
            json4.put(result[i].y3 + y);
            jsonZuobiao.put(json4);


            jsonObj.put("Coordinate", jsonZuobiao);

            if (Double.isNaN(result[i].prob)) {
                // NaN == NaN会返回false,所以这么写
                // put null
                jsonObj.put("BoxScore", JSONObject.NULL);
            } else {
                jsonObj.put("BoxScore", result[i].prob);
            }

            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }


    /**
     * When dir is 0, the output is identical to Detectx_Bitmap_Json. Any other dir value selects
     * the coordinate remapping in the else branch.
     */
    public String Detects_Bitmap_Json(Bitmap bitmap, int target_size, int max_size, int x, int y, int dir) throws JSONException {
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        JSONArray jsonArray = new JSONArray();
        if (dir == 0) {
            for (int i = 0; i < result.length; i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Text", result[i].label);
                JSONArray jsonZuobiao = new JSONArray();
                //左上
                JSONArray json1 = new JSONArray();
                json1.put(result[i].x0 + x);
                json1.put(result[i].y0 + y);

                jsonZuobiao.put(json1);
                //右上
                JSONArray json2 = new JSONArray();
                json2.put(result[i].x1 + x);
                json2.put(result[i].y1 + y);
                jsonZuobiao.put(json2);
                //右下
                JSONArray json3 = new JSONArray();
                json3.put(result[i].x2 + x);
                json3.put(result[i].y2 + y);
                jsonZuobiao.put(json3);
                //左下
                JSONArray json4 = new JSONArray();
                json4.put(result[i].x3 + x);
                json4.put(result[i].y3 + y);
                jsonZuobiao.put(json4);


                jsonObj.put("Coordinate", jsonZuobiao);

                if (Double.isNaN(result[i].prob)) {
                    // NaN == NaN会返回false,所以这么写
                    // put null
                    jsonObj.put("BoxScore", JSONObject.NULL);
                } else {
                    jsonObj.put("BoxScore", result[i].prob);
                }

                jsonArray.put(jsonObj);
            }
        } else {
            // h is the height of the bitmap that was passed to Detect. Each point (px,py) is
            // written as (h - py + x, px + y), which is a quarter-turn of the image plus the
            // offset. Only y0, y3, x0 and x2 are used, so the four output corners always form an
            // axis-aligned rectangle.
            int h = bitmap.getHeight();
            for (int i = 0; i < result.length; i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Text", result[i].label);
                JSONArray jsonZuobiao = new JSONArray();
                //左上
                JSONArray json1 = new JSONArray();
                // For example, with h=200, offset (0,0), y0=30, y3=60, x0=10 and x2=90, the four
                // corners come out as (140,10), (170,10), (170,90) and (140,90). The int casts
                // truncate any fractional part toward zero.
                json1.put((int) (h - result[i].y3 + x));
                json1.put((int) (result[i].x0 + y));

                jsonZuobiao.put(json1);
                //右上
                JSONArray json2 = new JSONArray();
                json2.put((int) (h - result[i].y0 + x));
                json2.put((int) (result[i].x0 + y));
                jsonZuobiao.put(json2);
                //右下
                JSONArray json3 = new JSONArray();
                json3.put((int) (h - result[i].y0 + x));
                json3.put((int) (result[i].x2 + y));
                jsonZuobiao.put(json3);
                //左下
                JSONArray json4 = new JSONArray();
                json4.put((int) (h - result[i].y3 + x));
                json4.put((int) (result[i].x2 + y));
                jsonZuobiao.put(json4);


                jsonObj.put("Coordinate", jsonZuobiao);

                if (Double.isNaN(result[i].prob)) {
                    // NaN == NaN会返回false,所以这么写
                    // put null
                    jsonObj.put("BoxScore", JSONObject.NULL);
                } else {
                    jsonObj.put("BoxScore", result[i].prob);
                }

                jsonArray.put(jsonObj);
            }

        }
        return jsonArray.toString();
    }


    /**
     * Path-based counterpart of Detect_Bitmap_Json. An empty path or an undecodable file returns
     * "null", and the decoded bitmap is recycled before the JSON is built.
     */
    public String Detect_Path_Json(String path, int target_size, int max_size) throws JSONException {
        if (Objects.equals(path, "")) {
            return "null";
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "null";
        }
        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        bitmap.recycle();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < result.length; i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Text", result[i].label);
            JSONArray jsonZuobiao = new JSONArray();
            //左上
            JSONArray json1 = new JSONArray();
            json1.put(result[i].x0);
            json1.put(result[i].y0);

            jsonZuobiao.put(json1);
            //右上
            JSONArray json2 = new JSONArray();
            json2.put(result[i].x1);
            json2.put(result[i].y1);
            jsonZuobiao.put(json2);
            //右下
            JSONArray json3 = new JSONArray();
            json3.put(result[i].x2);
            json3.put(result[i].y2);
            jsonZuobiao.put(json3);
            //左下
            JSONArray json4 = new JSONArray();
            json4.put(result[i].x3);
            json4.put(result[i].y3);
            jsonZuobiao.put(json4);


            jsonObj.put("Coordinate", jsonZuobiao);

            if (Double.isNaN(result[i].prob)) {
                // NaN == NaN会返回false,所以这么写
                // put null
                jsonObj.put("BoxScore", JSONObject.NULL);
            } else {
                jsonObj.put("BoxScore", result[i].prob);
            }

            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Base64.DEFAULT accepts standard padded Base64 with line breaks. Malformed input makes
     * Base64.decode throw IllegalArgumentException rather than return "null".
     */
    public String Detect_Base64_Json(String base64, int target_size, int max_size) throws JSONException {
        if (Objects.equals(base64, "")) {
            return "null";
        }

        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        // Bytes that decode as Base64 but do not form an image make decodeByteArray return null.
        // That is turned into "null" below.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (bitmap == null) {
            return "null";
        }

        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        bitmap.recycle();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < result.length; i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Text", result[i].label);
            JSONArray jsonZuobiao = new JSONArray();
            //左上
            JSONArray json1 = new JSONArray();
            json1.put(result[i].x0);
            json1.put(result[i].y0);

            jsonZuobiao.put(json1);
            //右上
            JSONArray json2 = new JSONArray();
            json2.put(result[i].x1);
            json2.put(result[i].y1);
            jsonZuobiao.put(json2);
            //右下
            JSONArray json3 = new JSONArray();
            json3.put(result[i].x2);
            json3.put(result[i].y2);
            jsonZuobiao.put(json3);
            //左下
            JSONArray json4 = new JSONArray();
            json4.put(result[i].x3);
            json4.put(result[i].y3);
            jsonZuobiao.put(json4);


            jsonObj.put("Coordinate", jsonZuobiao);

            if (Double.isNaN(result[i].prob)) {
                // NaN == NaN会返回false,所以这么写
                // put null
                jsonObj.put("BoxScore", JSONObject.NULL);
            } else {
                jsonObj.put("BoxScore", result[i].prob);
            }

            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Produces the same "$"/"|" string as Detect_Path_Str, from Base64 input. It declares
     * JSONException although it builds no JSON.
     */
    public String Detect_Base64_Str(String base64, int target_size, int max_size) throws JSONException {
        String s = "";
        if (Objects.equals(base64, "")) {
            return "null";
        }

        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (bitmap == null) {
            return "null";
        }

        OCREngine.Obj[] result = evritia.Detect(bitmap, target_size, max_size);
        bitmap.recycle();
        String mark = "";
        for (int i = 0; i < result.length; i++) {
            if (i > 0)
                mark = "$";
            s += mark + result[i].label + "|" + result[i].x0 + "|" + result[i].y0 + "|" + result[i].x1 + "|" + result[i].y1 + "|" + result[i].x2 + "|" + result[i].y2 + "|" + result[i].x3 + "|" + result[i].y3 + "|可信度:" + result[i].prob;
        }
        return s;
    }



    //以下是opencv模块函数
    public String OpencvfindImages(String path, String template, float similarity, boolean gray) throws JSONException {
        // Returns "-1,-1" both when the file cannot be decoded and when the engine reports that
        // sentinel. Otherwise the engine string is turned into a JSON array of {"x","y"} objects.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "-1,-1";
        }
        String locationlist = evritia.findImages(bitmap, template, similarity, gray);
        bitmap.recycle();
        // The sentinel must be caught before parsing. The substring and split steps below assume
        // the engine's list format.
        if (locationlist.equals("-1,-1")) {
            return "-1,-1";
        }
        JSONArray jsonArray = new JSONArray();

        // Trims the string, drops its first character and splits on "|". For an engine string like
        // "|10,20|30,40", this gives [{"x":10,"y":20},{"x":30,"y":40}]. split takes a regex, so
        // "|" sits in a character class to be matched literally; a bare "|" would split between
        // every character.
        String[] array = locationlist.trim().substring(1).split("[|]");

        for (String string : array) {
            String[] zuobiao = string.split(",");
            JSONObject jsonObj = new JSONObject();
            // Integer.parseInt throws NumberFormatException on any non-integer part. An entry
            // without a comma throws ArrayIndexOutOfBoundsException at zuobiao[1].
            jsonObj.put("x", Integer.parseInt(zuobiao[0]));
            jsonObj.put("y", Integer.parseInt(zuobiao[1]));
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Same decoding, sentinel handling and parsing as OpencvfindImages, but it calls the engine's
     * findmImages.
     */
    public String OpencvfindmImages(String path, String template, float similarity, boolean gray) throws JSONException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "-1,-1";
        }
        String locationlist = evritia.findmImages(bitmap, template, similarity, gray);
        bitmap.recycle();
        if (locationlist.equals("-1,-1")) {
            return "-1,-1";
        }
        JSONArray jsonArray = new JSONArray();

        String[] array = locationlist.trim().substring(1).split("[|]");

        for (String string : array) {
            String[] zuobiao = string.split(",");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("x", Integer.parseInt(zuobiao[0]));
            jsonObj.put("y", Integer.parseInt(zuobiao[1]));
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Same flow again, this time calling the engine's findmImage. The result is still a JSON
     * array, even when it holds a single point.
     */
    public String OpencvfindmImage(String path, String template, float similarity, boolean gray) throws JSONException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "-1,-1";
        }
        String locationlist = evritia.findmImage(bitmap, template, similarity, gray);
        bitmap.recycle();
        if (locationlist.equals("-1,-1")) {
            return "-1,-1";
        }
        JSONArray jsonArray = new JSONArray();

        String[] array = locationlist.trim().substring(1).split("[|]");

        for (String string : array) {
            String[] zuobiao = string.split(",");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("x", Integer.parseInt(zuobiao[0]));
            jsonObj.put("y", Integer.parseInt(zuobiao[1]));
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * The engine gets a (0, 0) offset, so the returned location is relative to the decoded file.
     * Its string is returned as the engine built it, or "-1,-1" when the file does not decode.
     */
    public String OpencvfindImage(String path, String template, float similarity, boolean gray) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return "-1,-1";
        }
        String locationlist = evritia.findImage(0, 0, bitmap, template, similarity, gray);
        // The decoded bitmap is recycled after the engine call. The engine's string is returned
        // without being parsed.
        bitmap.recycle();
        return locationlist;
    }


    /**
     * Recycles the bitmap the caller passed in, so the caller must not use that Bitmap after this
     * call. Found points are shifted by (dx,dy). The result format matches OpencvfindImages.
     */
    public String OpencvfindbitImages(int dx, int dy, Bitmap bitmap, String template, float similarity, boolean gray) throws JSONException {
        String locationlist = evritia.findImages(bitmap, template, similarity, gray);
        bitmap.recycle();
        if (locationlist.equals("-1,-1")) {
            return "-1,-1";
        }
        JSONArray jsonArray = new JSONArray();

        String[] array = locationlist.trim().substring(1).split("[|]");

        for (String string : array) {

            String[] zuobiao = string.split(",");
            JSONObject jsonObj = new JSONObject();
            // Entries whose x is "-1" are kept unshifted. This keeps the not-found marker at -1
            // instead of turning it into a real-looking coordinate such as dx-1.
            if (zuobiao[0].equals("-1")) {
                jsonObj.put("x", Integer.parseInt(zuobiao[0]));
                jsonObj.put("y", Integer.parseInt(zuobiao[1]));
            } else {
                jsonObj.put("x", Integer.parseInt(zuobiao[0]) + dx);
                jsonObj.put("y", Integer.parseInt(zuobiao[1]) + dy);
            }
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Same as OpencvfindbitImages but using findmImages. It also recycles the caller's bitmap.
     */
    public String OpencvfindmbitImages(int dx, int dy, Bitmap bitmap, String template, float similarity, boolean gray) throws JSONException {
        String locationlist = evritia.findmImages(bitmap, template, similarity, gray);
        bitmap.recycle();
        if (locationlist.equals("-1,-1")) {
            return "-1,-1";
        }
        JSONArray jsonArray = new JSONArray();

        String[] array = locationlist.trim().substring(1).split("[|]");

        for (String string : array) {

            String[] zuobiao = string.split(",");
            JSONObject jsonObj = new JSONObject();
            if (zuobiao[0].equals("-1")) {
                jsonObj.put("x", Integer.parseInt(zuobiao[0]));
                jsonObj.put("y", Integer.parseInt(zuobiao[1]));
            } else {
                jsonObj.put("x", Integer.parseInt(zuobiao[0]) + dx);
                jsonObj.put("y", Integer.parseInt(zuobiao[1]) + dy);
            }
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Same as the other bit variants but using findmImage. The bitmap is recycled before the
     * engine string is parsed.
     */
    public String OpencvfindmbitImage(int dx, int dy, Bitmap bitmap, String template, float similarity, boolean gray) throws JSONException {
        String locationlist = evritia.findmImage(bitmap, template, similarity, gray);
        bitmap.recycle();
        if (locationlist.equals("-1,-1")) {
            return "-1,-1";
        }
        String[] array = locationlist.trim().substring(1).split("[|]");

        JSONArray jsonArray = new JSONArray();
        for (String string : array) {
            String[] zuobiao = string.split(",");
            JSONObject jsonObj = new JSONObject();
            if (zuobiao[0].equals("-1")) {
                jsonObj.put("x", Integer.parseInt(zuobiao[0]));
                jsonObj.put("y", Integer.parseInt(zuobiao[1]));
            } else {
                jsonObj.put("x", Integer.parseInt(zuobiao[0]) + dx);
                jsonObj.put("y", Integer.parseInt(zuobiao[1]) + dy);
            }
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * The offset goes to the engine itself, and its string is returned unparsed. The caller's
     * bitmap is recycled here.
     */
    public String OpencvfindbitImage(int dx, int dy, Bitmap bitmap, String template, float similarity, boolean gray) {
        String locationlist = evritia.findImage(dx, dy, bitmap, template, similarity, gray);
        bitmap.recycle();
        return locationlist;
    }


    //以下是find多色点找色函数
    public String Findolor(Bitmap bitmap, String sampledata, String region, int deviation, float distance) {
        // Direct pass-through to the engine's findcolor. The result string and the region format
        // are whatever the engine defines.
        return evritia.findcolor(bitmap, sampledata, region, deviation, distance);
    }

    public String FindMultiColor(Bitmap bitmap, String firstColor, String offsetColor, String region, int deviation, float distance) {
        // Pass-through. The first color, the offset colors, the region and the tolerances are
        // forwarded unchanged.
        return evritia.FindMultiColor(bitmap, firstColor, offsetColor, region, deviation, distance);
    }

    public boolean Cmpcolor(Bitmap bitmap, String color, String allowableError, int x, int y) {
        // Returns the engine's verdict on the pixel at (x,y). This class performs no bounds check.
        return evritia.Cmpcolor(bitmap, color, allowableError, x, y);
    }

    public String Gettargetcolor(Bitmap bitmap, int x, int y) {
        // Pass-through returning the engine's string for the pixel at (x,y).
        return evritia.Gettargetcolor(bitmap, x, y);
    }

    public Bitmap Binarizationcolor(Bitmap bitmap, String targetcolor, boolean blackmode) {
        // The targetcolor detection methods call this and then run OCR on the bitmap it returns.
        return evritia.Binarizationcolor(bitmap, targetcolor, blackmode);
    }


    //以下是opencv处理函数
    /*
     * 图片灰色化
     */
    public boolean GrayImage(String inPath, String outPath) {
        // Path-to-path operation. The boolean is the engine's result, and no bitmaps are held in
        // Java.
        return evritia.grayImage(inPath, outPath);
    }

    public boolean BorderColor(String inPath, String outPath) {
        // Path-to-path operation that returns the engine's boolean unchanged.
        return evritia.borderColor(inPath, outPath);
    }

    /*
     * 图像二值化处理
     */
    public boolean Binarization(String inPath, String outPath, int thresh, int fill, boolean isfz) {
        // thresh, fill and isfz are forwarded unchanged to the engine, which reads inPath and
        // writes outPath.
        return evritia.Binarization(inPath, outPath, thresh, fill, isfz);
    }

    /*
     * 获取图片梯度
     */
    public boolean Sobel(String inPath, String outPath, int dx, int dy, int ksize) {
        // dx, dy and ksize go straight to the engine. Their valid ranges are the engine's to
        // enforce.
        return evritia.Sobel(inPath, outPath, dx, dy, ksize);
    }


    /*
     * 缩放图片
     */
    public boolean resizeImage(String originalPath, String targetPath, float size) {
        // Forwards the scale factor as a float. The result is the engine's success flag.
        return evritia.resizeImage(originalPath, targetPath, size);
    }

    /*
     * 下载文件
     */
    public int http_download(String url, String savePath) {
        // Returns the engine's int status unchanged.
        return evritia.downloadc(url, savePath);
    }

    /*
     * 高级找图
     */
    public String Contrast(Bitmap bitmap, Bitmap template, boolean gray) throws JSONException {
        // The engine result holds groups of "x,y,zx,zy" separated by "/". For example,
        // "1,2,3,4/5,6,7,8" becomes two objects with x, y, zx and zy. Neither bitmap is recycled.
        String result = evritia.FTDf(bitmap, template, gray);
        JSONArray jsonArray = new JSONArray();
        // Without a "/", the whole string is parsed as one group, so the caller always gets an
        // array. Any part that is not an integer makes parseInt throw.
        if (result.contains("/")) {
            String[] array = result.split("/");
            for (String string : array) {
                String[] arrayNum = string.split(",");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("x", Integer.parseInt(arrayNum[0]));
                jsonObj.put("y", Integer.parseInt(arrayNum[1]));
                jsonObj.put("zx", Integer.parseInt(arrayNum[2]));
                jsonObj.put("zy", Integer.parseInt(arrayNum[3]));
                jsonArray.put(jsonObj);
            }
        } else {
            String[] arrayNum = result.split(",");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("x", Integer.parseInt(arrayNum[0]));
            jsonObj.put("y", Integer.parseInt(arrayNum[1]));
            jsonObj.put("zx", Integer.parseInt(arrayNum[2]));
            jsonObj.put("zy", Integer.parseInt(arrayNum[3]));
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    public String lineDetection(Bitmap bitmap, boolean blackmode, int hp, int vp, int ramm) {
        String result = evritia.lineDetection(bitmap, blackmode, hp, vp, ramm);
        // An empty engine result becomes Java null. The OCR methods above use the string "null"
        // instead.
        if (result.equals(""))
            result = null;
        return result;
    }


    /**
     * Copies the matching root-level assets into outPath. pattern accepts "*", "*mid*", "*suffix",
     * "prefix*" or an exact name, as matchPattern decides.
     */
    public void releaseAssets(Context mgr, String pattern, String outPath) {
        AssetManager assetManager = mgr.getAssets(); //不用单独设置权限
        try {
            // list("") names the entries at the root of the assets folder. Only those entries are
            // candidates for copying.
            String[] allFileName = assetManager.list("");
            if (allFileName != null && allFileName.length > 0) {
                for (String fileName : allFileName) {
                    // 判断是否是需要复制的文件
                    if(matchPattern(fileName , pattern)){
                        // outPath must be an existing directory, because FileOutputStream does not
                        // create parent folders. A failure there is caught inside copyAssetFile.
                        copyAssetFile(assetManager, fileName, outPath + "/" + fileName);
                    }
                }
            }
        } catch (IOException e) {
            // A failure to list the assets is printed and swallowed. The method returns normally
            // either way.
            e.printStackTrace();
        }

    }

    /**
     * The order of the checks matters. "*" alone matches everything. "*a*" is tested as contains
     * before the endsWith branch could claim it, so "*.bin" matches "det.bin" and "det*" matches
     * "det.bin". A "*" in the middle of a pattern is compared literally by equals, and "**"
     * matches every name because contains("") is true.
     */
    private boolean matchPattern(String filename, String pattern) {
        if (pattern.equals("*")) {
            return true; // 匹配全部文件
        } else if (pattern.startsWith("*") && pattern.endsWith("*")) {
            // 匹配包含指定字符串的文件
            String prefix = pattern.substring(1, pattern.length() - 1);
            return filename.contains(prefix);
        } else if (pattern.startsWith("*")) {
            // 匹配以指定字符串结尾的文件
            String suffix = pattern.substring(1);
            return filename.endsWith(suffix);
        } else if (pattern.endsWith("*")) {
            // 匹配以指定字符串开头的文件
            String prefix = pattern.substring(0,  pattern.length() - 1);
            return filename.startsWith(prefix);
        } else {
            // 匹配指定文件名的文件
            return filename.equals(pattern);
        }
    }

    private void copyAssetFile(AssetManager assetManager, String assetFileName, String outFileName) {
        // try-with-resources closes both streams whether or not the copy fails. FileOutputStream
        // overwrites any file already at outFileName.
        try (InputStream is = assetManager.open(assetFileName); OutputStream os = new FileOutputStream(outFileName)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream. Writing only length bytes avoids copying
            // stale buffer contents from the previous pass.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            // Errors are printed and swallowed, so releaseAssets cannot tell its caller that a
            // file was not copied.
            e.printStackTrace();
        }
    }

    public  String GetCacheDir(Context mgr){
        // Returns the absolute path of the app's cache directory, taken from the given Context.
        return mgr.getCacheDir().getAbsolutePath();
    }
}
