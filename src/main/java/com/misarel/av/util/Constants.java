/*
 * Static settings; HttpComm stamps apiVersion, channelId and pluginId onto each request.
 */
package com.misarel.av.util;

public class Constants {

	public static  final String apiVersion = "0.2";
	public static  String pluginId = "anticheat";
	public static  String channelId = "asobimo";
	public static  String KEY = ""; 
	public static  String IV = "";
	public static  String PO = "";
	public static  String P1 = "";
	public static  String PKO = "";
}
