package com.veltevio.sdk.plugin.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
	/** Shows the text in a toast, from any thread. */
	public static void show(final String text) {
		LogTool.w("ToastUtils", text);
		// Toasts must be made on a looper thread, so posting to the main looper lets any thread
		// call this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ApplicationUtils.getApplication(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
