/*
 * Static helpers that show or hide the soft keyboard for a view and record the last request in a
 * shared flag, plus removal of a global layout listener that works on every API level.
 */
package com.dallavan.screenrecorder.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
	/**
	 * Reflects the last call to showKeyboard or hideKeyboard, not whether the keyboard is really
	 * on screen.
	 */
	public static boolean keyboardShown;

	public static void hideKeyboard(Context context, View view) {
		if (view == null)
			return;

		if (view.isFocused())
			view.clearFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		keyboardShown = false;
	}

	public static void showKeyboard(Context context, View view) {
		// Cleared before the null check, so showKeyboard with a null view leaves the flag false.
		keyboardShown = false;

		if (view == null)
			return;

		if (!view.isFocused()) {
			view.requestFocus();
		}

		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		keyboardShown = true;
	}

	@TargetApi(16)
	public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Below API 16 only the older removeGlobalOnLayoutListener exists. The TargetApi
		// annotation lets the newer call in the else branch compile.
		if(android.os.Build.VERSION.SDK_INT < 16) {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}
}
