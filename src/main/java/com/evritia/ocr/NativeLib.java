/*
 * Loads the native "fhdraw" library, declares its native entry points, and puts a full-screen,
 * see-through overlay window on top of other apps. initFHDraw first runs a shell command through
 * su, then, on its first call only, stores the given WindowManager in a static field and calls
 * addFullView. addFullView builds the window parameters, keeps them in the static params field,
 * and adds an FHView through that stored WindowManager. getLayoutType picks the overlay window
 * type that matches the running Android version.
 */
package com.evritia.ocr;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.IOException;

public class NativeLib {
    public static Activity mainActivity;

    //加载so文件. 用于C++层方法
    static {
        // A static block runs once, when the class is first used. So the native methods below only
        // work after "fhdraw" has loaded, and a missing library makes class setup fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("fhdraw");
    }
    public native static void init(Surface s);
    public native static void upd(String str);
    public native static String getshare();
    public native static void Draw(String str);
    public native static void update(int w,int h);
    public native static void set_Orientation(int ori);
    /**
     * Both params and windowManager are set during initFHDraw and addFullView, and stay shared by
     * every later user of the class.
     */
    public static WindowManager.LayoutParams params;
    public static WindowManager windowManager;

    /**
     * Set to true only after the first view is added, so later initFHDraw calls do not add a
     * second overlay.
     */
    public static boolean start = false;
    public static void initFHDraw(Context context, WindowManager ca) {
        // This runs before the start check, so every call to initFHDraw runs the shell command
        // again, even when the overlay already exists.
        executeShellCommand("settings put global overlay_display_window_enabled 1");
        if (!start) {
            NativeLib lib = new NativeLib();
            // Must be set before addFullView, because addFullView reads this static field rather
            // than taking a parameter.
            NativeLib.windowManager=ca;
            lib.addFullView(context);
            start = true;
        }
    }
    /**
     * Writes the command and then "exit" to the standard input of a su process, and waits for it
     * to end. The exit status is not read, and IO or interrupt errors are only printed, so the
     * caller never learns whether the command ran.
     */
    private static void executeShellCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            // 请求root权限
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // 执行命令
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            // Pushes any buffered bytes to su before waitFor blocks. Without it, su could wait for
            // input while this thread waits for su.
            os.flush();
            // 等待命令执行完毕
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public  WindowManager addFullView(Context context) {
        FHView floatView = new FHView(context);
        // The overlay is full screen and takes neither focus nor touches. Width and height are
        // set to MATCH_PARENT below.
        params = new WindowManager.LayoutParams(
                getLayoutType(),
                WindowManager.LayoutParams.FLAG_FULLSCREEN |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With LEFT gravity and x and y both 0, the window is anchored at the left edge and
        // centred vertically. At MATCH_PARENT size it fills the screen anyway.
        params.gravity = Gravity.LEFT |Gravity.CENTER_VERTICAL;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The cutout mode field exists only from API 28 on. Setting it lets the overlay extend
        // into the short-edge cutout areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Throws NullPointerException if the static windowManager was never set.
        windowManager.addView(floatView, params);
        return windowManager;
    }
    /**
     * Worked cases: SDK 26 and higher gives TYPE_APPLICATION_OVERLAY, SDK 23 to 25 gives
     * TYPE_PHONE, and anything below 23 gives TYPE_SYSTEM_ALERT.
     */
    public static int getLayoutType() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return type;
    }
}
