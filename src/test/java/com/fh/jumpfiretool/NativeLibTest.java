/*
 * Checks that NativeLib.initFHDraw adds exactly one full-screen, translucent application-overlay
 * FHView, even when it is called twice. The test then drives the view's fake surface holder by
 * hand and reads ShadowNativeLib's static fields. This shows that the created surface and the
 * changed size reach NativeLib.init and NativeLib.update.
 */
package com.fh.jumpfiretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.evritia.ocr.FHView;
import com.evritia.ocr.NativeLib;
import com.fh.jumpfiretool.stubs.ShadowNativeLib;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The drawing overlay that NativeLib adds and that hands its surface to the renderer. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

    @Test
    public void showsOneOverlayThatHandsItsSurfaceToRenderer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager windowManager = activity.getWindowManager();
        // The second call must not add a second overlay; the count of 1 below checks this.
        NativeLib.initFHDraw(activity, windowManager);
        NativeLib.initFHDraw(activity, windowManager);
        // The window manager shadow lists every added view, and keeping only FHView instances
        // ignores the activity's own window.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(view -> view instanceof FHView).collect(Collectors.toList());
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(PixelFormat.TRANSLUCENT, params.format);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        // Robolectric's fake holder creates no surface itself, so the created callbacks are called
        // directly.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(views.get(0))).getFakeSurfaceHolder();
        // A different Surface is put in first, so that assertSame can prove init overwrote it with
        // the holder's surface.
        ShadowNativeLib.surface = new Surface();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // This calls surfaceChanged, which passes 720 by 1280 to NativeLib.update.
        holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, 720, 1280);
        assertSame(holder.getSurface(), ShadowNativeLib.surface);
        assertEquals(720, ShadowNativeLib.width);
        assertEquals(1280, ShadowNativeLib.height);
    }
}
