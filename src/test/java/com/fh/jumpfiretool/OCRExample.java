/*
 * Releases the model files, starts the text engine with 4 threads on the detection model pair,
 * prints the JSON read from the path given in the "image" system property, and then releases the
 * engine again.
 */
package com.fh.jumpfiretool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, run under Robolectric: reads the text of the image given with -Dimage=&lt;png&gt;.
 * mvn -q test -Dtest=OCRExample -Dimage=picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class OCRExample {

    @Test
    public void run() throws Exception {
        OCR.Releaseassets(OCR.class);
        String model = "/sdcard/evritia/model/";
        OCR.initocr(RuntimeEnvironment.getApplication(), 4, model + "ocrv2.0_det-op.bin", model + "ocrv2.0_det-op.param");
        System.out.println(OCR.OCR_Path_json(System.getProperty("image"), 0, 0));
        OCR.releaseOCR();
    }
}
