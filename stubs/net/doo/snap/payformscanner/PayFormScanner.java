/*
 * Stand-in for the maker's pay form scanner (net.doo.snap.payformscanner): no served package reads
 * those forms, so every call answers with a result that recognised nothing.
 */
package net.doo.snap.payformscanner;

import android.graphics.PointF;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class PayFormScanner {

    /**
     * Each method here ignores its input and returns an invalid form or an empty field list, where
     * the library's scanner analyses the image.
     */
    public PreVerifyResult preVerifyForm(byte[] nv21, int width, int height, int orientation) {
        return new PreVerifyResult(new Form(false, Collections.emptyList()));
    }

    public RecognitionResult recognizeForm(byte[] nv21, int width, int height, int orientation) {
        return new RecognitionResult(Collections.emptyList());
    }

    public RecognitionResult recognizeFormJPEG(byte[] jpeg, int width, int height, int orientation) {
        return new RecognitionResult(Collections.emptyList());
    }

    public static class Form {
        private final boolean valid;
        public final List<PointF> polygon;

        public Form(boolean valid, List<PointF> polygon) {
            this.valid = valid;
            this.polygon = polygon;
        }

        public boolean isValid() {
            return valid;
        }
    }

    public static class PreVerifyResult {
        public final Form form;

        public PreVerifyResult(Form form) {
            this.form = form;
        }
    }

    public static class RecognitionResult implements Serializable {
        public final List<String> payformFields;

        public RecognitionResult(List<String> payformFields) {
            this.payformFields = payformFields;
        }
    }
}
