/*
 * Stand-in for the maker's disability certificate scanner (net.doo.snap.dcscanner): no served
 * package reads those forms, so every call answers with a result that recognised nothing.
 */
package net.doo.snap.dcscanner;

import android.graphics.Bitmap;
import java.io.Serializable;

public class DCScanner {

    public Result recognizeDC(byte[] nv21, int width, int height, int orientation) {
        return new Result(false);
    }

    public Result recognizeDCBitmap(Bitmap bitmap, int orientation) {
        return new Result(false);
    }

    public static class Result implements Serializable {
        public final boolean recognitionSuccessful;

        public Result(boolean recognitionSuccessful) {
            this.recognitionSuccessful = recognitionSuccessful;
        }
    }
}
