/*
 * Stand-in for the native renderer fhdraw: a Robolectric shadow of NativeLib that replaces its
 * static block, so the library is not loaded.
 */
package com.fh.jumpfiretool.stubs;

import com.evritia.ocr.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLib.class)
public class ShadowNativeLib {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
