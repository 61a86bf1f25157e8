// Stand-in for SimpleCropView's debug logger (obfuscated as c.a_2).
package com.isseiaoki.simplecropview.c;

import android.util.Log;

public class a_2 {
    public static void b(String message) {
        Log.d("SimpleCropView", message);
    }
}
