/*
 * With DEBUG set, each message is printed both to standard output and to logcat.
 */
package com.misarel.av.util;

import android.util.Log;

public class LogS {
	public static final boolean DEBUG = true;
	public static int d(String tag,String msg){
		if(DEBUG){
			System.out.println(tag+" : "+msg);
			return Log.d(tag, msg);
		}
		return 1;
	}
}
