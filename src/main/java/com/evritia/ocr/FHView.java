/*
 * A translucent SurfaceView kept above other windows, which registers itself as its own holder's
 * callback so that the drawing surface reaches NativeLib.init and every size reaches
 * NativeLib.update. The holder always calls surfaceCreated before surfaceChanged, so init comes
 * before the first update.
 */
package com.evritia.ocr;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The full-screen overlay that NativeLib adds. Its surface and size go to the native renderer.
 */
public class FHView extends SurfaceView implements SurfaceHolder.Callback {

    public FHView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        setZOrderOnTop(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NativeLib.init(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NativeLib.update(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
