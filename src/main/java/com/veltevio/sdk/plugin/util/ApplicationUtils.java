/*
 * Process-wide holder for the Application; getApplication returns null until setYourApplication
 * has run.
 */
package com.veltevio.sdk.plugin.util;

import android.app.Application;

public class ApplicationUtils {
	private static Application application;

	public static Application getApplication() {
		return application;
	}

	public static void setYourApplication(Application app) {
		application = app;
	}
}
