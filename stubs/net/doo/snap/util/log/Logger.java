/*
 * Stand-in for the maker's logger (net.doo.snap.util.log), which is not served: logs through
 * android.util.Log.
 */
package net.doo.snap.util.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "GalleroSDK";

    /** Logs the name of the calling method. */
    public void logMethod() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack.length > 3) {
            Log.v(TAG, stack[3].getClassName() + "." + stack[3].getMethodName());
        }
    }

    public void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
