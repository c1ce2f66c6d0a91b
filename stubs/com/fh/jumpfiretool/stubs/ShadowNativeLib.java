/*
 * Stand-in for the native renderer fhdraw: a Robolectric shadow of NativeLib that replaces its
 * static block, so the library is not loaded, and its native methods. Nothing is drawn: it keeps
 * what it is given.
 */
package com.fh.jumpfiretool.stubs;

import android.view.Surface;

import com.evritia.ocr.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeLib.class)
public class ShadowNativeLib {
    public static Surface surface;
    public static int width;
    public static int height;
    public static int orientation;
    public static String command;
    private static String shared;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init(Surface s) {
        surface = s;
    }

    @Implementation
    protected static void update(int w, int h) {
        width = w;
        height = h;
    }

    @Implementation
    protected static void set_Orientation(int ori) {
        orientation = ori;
    }

    @Implementation
    protected static void upd(String str) {
        shared = str;
    }

    @Implementation
    protected static String getshare() {
        return shared;
    }

    @Implementation
    protected static void Draw(String str) {
        command = str;
    }

    @Resetter
    public static void reset() {
        surface = null;
        width = 0;
        height = 0;
        orientation = 0;
        command = null;
        shared = null;
    }
}
