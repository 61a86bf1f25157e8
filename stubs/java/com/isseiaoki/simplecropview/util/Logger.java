// Stand-in for SimpleCropView's debug logger, util.Logger.
package com.isseiaoki.simplecropview.util;

import android.util.Log;

public class Logger {
    public static void i(String message) {
        Log.d("SimpleCropView", message);
    }
}
