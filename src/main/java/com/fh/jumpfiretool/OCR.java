/*
 * Static entry points for text recognition, colour and image search, line detection and YOLO
 * detection. Each one forwards to the shared evritiaOCR, and some first check the input for empty
 * or null. initocr overwrites a log file before it initializes the engine, and writeLog later
 * appends to that same file. Releaseassets copies five model files from classpath "/assets" into a
 * fixed folder and logs whether one of them arrived. The two lineDetection methods are instance
 * methods, unlike the rest, but they use the same shared engine.
 */
package com.fh.jumpfiretool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evritia.ocr.evritiaOCR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;

/**
 * Static facade over one shared evritiaOCR. Every static call goes to the same instance, so one
 * initocr serves them all and releaseOCR affects them all.
 */
public class OCR {

    /**
     * Created when the class loads and never replaced, so initialization and release act on this
     * one object.
     */
    public static evritiaOCR evritia =new evritiaOCR();

    // 覆盖写入日志后初始化引擎
    public static boolean initocr(Context mgr , int thread ,String model, String param) throws IOException {

        // Opened with append set to false, so each initocr call starts the log file empty. If the
        // file cannot be opened, an IOException is thrown and the engine is never initialized.
        FileWriter writer = new FileWriter("/sdcard/jumpfirelog.txt", false);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String currentTime = sdf.format(new Date());
        String logLine = "\n"+currentTime+":begin...";
        writer.write(logLine);

        writer.flush();
        writer.close();
        // The final argument is always true here, and the engine's success flag is returned as is.
        return evritia.init(mgr,thread,model,param,true);
    }

    //释放模型
    public  static  void releaseOCR(){
        evritia.releaseOCR();
    }

    //对比颜色
    public  static boolean Cmpcolor(Bitmap bitmap, String color, String allowableError, int x, int y){
        return evritia.Cmpcolor(bitmap, color, allowableError, x, y);
    }

    public  static  String OCR_targetcolor_Json(Bitmap bitmap, String targetcolor, boolean blackmode, int cw, int ch) throws JSONException {
        return evritia.Detect_targetcolor_Json(bitmap,targetcolor, blackmode, cw,ch);
    }

    public  static  String OCR_targetcolor_Str(Bitmap bitmap, String targetcolor, boolean blackmode, int cw, int ch) {
        return evritia.Detect_Bitmap_targetcolor_Str(bitmap,targetcolor, blackmode, cw,ch);
    }


    public  static  String OCR_targetcolor_StrX(Bitmap bitmap, String targetcolor, boolean blackmode, int cw, int ch) {
        return evritia.Detect_Bitmap_targetcolor_StrX(bitmap,targetcolor, blackmode, cw,ch);
    }

    //二值化
    public  static Bitmap Binarization(Bitmap bitmap, String color, boolean blackmode ){
        return evritia.Binarizationcolor(bitmap,color, blackmode);
    }


    //找色
    public  static String  Findcolor(Bitmap bitmap, String sampledata, String region, int deviation, float distance )
    {
        return evritia.Findolor(bitmap, sampledata, region, deviation, distance);
    }
    //找多点色
    public  static String  FindMultiColor(Bitmap bitmap, String firstColor, String offsetColor, String region, int deviation, float distance )
    {
        return evritia.FindMultiColor(bitmap,firstColor,offsetColor, region, deviation, distance);
    }

    //返回所有比对成功的资源
    public  static String  FindpicToallres(Bitmap bitmap, int dx, int dy, String imagepath, float similarity ) throws JSONException {
        // The image-search wrappers move dx and dy in front of the bitmap, and always pass false
        // as the last argument.
        return evritia.OpencvfindbitImages(dx,dy, bitmap,imagepath, similarity,false);
    }
    //返回所有比对成功的多资源
    public  static String  FindpicsToallres(Bitmap bitmap, int dx, int dy, String imagepath, float similarity ) throws JSONException {
        return evritia.OpencvfindmbitImages(dx,dy, bitmap,imagepath, similarity,false);
    }
    //返回多资源最佳
    public  static String  FindpicsTobest(Bitmap bitmap, int dx, int dy, String imagepath, float similarity ) throws JSONException {
        return evritia.OpencvfindmbitImage(dx,dy, bitmap,imagepath, similarity,false);
    }
    //返回单资源最佳
    public  static String  FindpicTobest(Bitmap bitmap, int dx, int dy, String imagepath, float similarity )
    {
        return evritia.OpencvfindbitImage(dx,dy, bitmap,imagepath, similarity,false);
    }
    //比对法
    public  static String  PicContrast(Bitmap bitmap, Bitmap recbitmap,boolean gray ) throws JSONException {
        return evritia.Contrast(bitmap, recbitmap, gray);
    }
    //直线检测
    public String lineDetection(Bitmap bitmap, boolean blackmode, int hp, int vp, int ramm) {
        return evritia.lineDetection(bitmap, blackmode, hp, vp, ramm);
    }
    // 直线检测  -- 输入路径直接读取
    public String lineDetection_path(String picpath, boolean blackmode, int hp, int vp, int ramm) {
        // decodeFile returns null when the file is missing or cannot be decoded, and that gives
        // null, the same as finding no line.
        Bitmap bitmap = BitmapFactory.decodeFile(picpath);
        if (bitmap == null) {
            return null;
        }
        return evritia.lineDetection(bitmap, blackmode, hp, vp, ramm);
    }



    //无坐标识别
    public  static String OCR_bitmap_StrNoCoordinate(Bitmap bitmap,int cw,int ch){
        return evritia.Detect_Bitmap_StrNoCoordinate(bitmap, cw, ch);
    }

    public static String OCR_Path_str(String PicPath, int cw, int ch) {
        // Only the exact empty string returns null here. A null path is not equal to "", so it is
        // passed on to Detect_Path_Str.
        if(Objects.equals(PicPath, "")){
            return null;
        }
        return evritia.Detect_Path_Str(PicPath, cw, ch);
    }

    public static String OCR_Base64_str(String base64String, int cw, int ch) throws JSONException {
        if(Objects.equals(base64String, "")){
            return null;
        }
        return evritia.Detect_Base64_Str(base64String, cw, ch);
    }

    public static String OCR_Bitmap_str(Bitmap bitmap, int cw, int ch) {
        // Returns null at once for a null bitmap, without calling the engine.
        if(bitmap==null){
            return null;
        }
        return evritia.Detect_Bitmap_Str(bitmap, cw, ch);
    }

    public static String OCR_Path_json(String PicPath, int cw, int ch) throws JSONException {
        if(Objects.equals(PicPath, "")){
            return null;
        }
        return evritia.Detect_Path_Json(PicPath, cw, ch);
    }

    public static String OCR_Base64_json(String base64String, int cw, int ch) throws JSONException {
        if(Objects.equals(base64String, "")){
            return null;
        }
        return evritia.Detect_Base64_Json( base64String, cw, ch);
    }

    // 参数顺序：后两个参数在前传入
    public static String OCR_Bitmap_json(Bitmap bitmap, int cw, int ch, int th, int ow) throws JSONException {
        if(bitmap==null){
            return null;
        }
        // Example: OCR_Bitmap_json(b, 1, 2, 3, 4) calls Detectx_Bitmap_Json(b, 3, 4, 1, 2).
        return evritia.Detectx_Bitmap_Json(bitmap, th, ow, cw, ch);
    }

    //<===========================  下 为 yolo===============================================>
    public static boolean Yoloinit (Context context, String model, String param, String word, String names)
    {
        // The last argument, h2, is always true here.
        return evritia.yoloinit(context, model, param, word, names, true);
    }
    //识别函数
    public static String Yolo_detect(Bitmap bitmap)
    {
        return evritia.yolodetect(bitmap);
    }
    /**
     * Appends one line to the log file: a newline, the HH:mm:ss time, and the URL-decoded text.
     * For example, "a%20b+c" is written as "a b c". IOException is only printed.
     */
    private static void writeLog(String logText) {
        try {
            FileWriter writer = new FileWriter("/sdcard/jumpfirelog.txt", true); // true表示追加模式
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String currentTime = sdf.format(new Date());
            String logLine = "\n"+currentTime+":"+ URLDecoder.decode(logText,"UTF-8");
            // 将内容写入文件
            writer.write(logLine);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * cn chooses the class whose getResourceAsStream finds the assets. A missing asset throws
     * inside copyAssetsFile, so the log line is written only after all five copies succeed. The
     * check then tests only the rec param file.
     */
    public static  void  Releaseassets(Class cn) throws IOException {
        File modelPath = new File("/sdcard/evritia/model");
        if (!modelPath.exists()){
            modelPath.mkdirs();
        }
        copyAssetsFile("ocrv2.0_det-op.param", modelPath,  cn);
        copyAssetsFile("ocrv2.0_rec-op.param", modelPath,  cn);
        copyAssetsFile("ocrv2.0_det-op.bin",modelPath, cn);
        copyAssetsFile("ocrv2.0_rec-op.bin", modelPath, cn);
        copyAssetsFile("keys.txt", modelPath, cn);
        File recParam= new File("/sdcard/evritia/model/ocrv2.0_rec-op.param");
        if (recParam.exists()){ writeLog("模型释放成功"); } else{ writeLog("模型释放失败");}
    }
    private static void copyAssetsFile(String filename, File destDir, Class cn) throws IOException {
        // The path starts with '/', so it resolves from the classpath root. requireNonNull throws
        // before the destination file is opened, so a missing asset leaves any existing copy
        // untouched.
        InputStream inputStream = cn.getResourceAsStream("/assets" + File.separator  + filename);
        Objects.requireNonNull(inputStream);
        // FileOutputStream overwrites any file already at this name.
        FileOutputStream outputStream = new FileOutputStream(new File(destDir, filename));
        copyfile(inputStream, outputStream);
    }
    private static void copyfile(InputStream is, FileOutputStream os) throws IOException {
        byte[] buffer = new byte[63];
        int length;
        // read returns -1 at end of stream, which ends the loop. Each pass writes only the bytes
        // actually read.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        is.close();
        os.close();
    }
    public static void copyFileFromAssets(String sourcePath, String destinationPath) throws IOException {
        // Makes the fixed model folder no matter what destinationPath is. destinationPath is used
        // as given, so its parent folder must already exist.
        File modelPath = new File("/sdcard/evritia/model");
        if (!modelPath.exists()){
            modelPath.mkdirs();
        }
        // A path without a leading '/' resolves relative to this class's package; one with '/'
        // resolves from the classpath root. A missing resource fails here with
        // NullPointerException, before the destination file is created or truncated.
        InputStream inputStream = Objects.requireNonNull(OCR.class.getResourceAsStream(sourcePath));
        // Creates the destination file or truncates it if it already exists.
        OutputStream outputStream = new FileOutputStream(new File(destinationPath));
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.close();
    }
}
