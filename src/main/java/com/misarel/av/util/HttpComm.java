/*
 * Two static HTTP helpers. postJsonWithContainer adds Platform, ApiVersion and ChannelId fields to
 * the caller's JSON object, which changes that object. It posts the object through a
 * SimContainer's NetStream under Constants.pluginId and the given action, and parses a 200 body as
 * JSON. Any other status, a null result or an exception yields null. get fetches a URL with a
 * plain connection.
 */
package com.misarel.av.util;

import FJSnneo.container.impl.SimContainer;
import FJSnneo.skeleton.NetStream;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpComm {

	/**
	 * Holds the most recent container and is overwritten on each call.
	 */
	static SimContainer container = null;

	public static JSONObject postJsonWithContainer(Context ctx,String action,JSONObject jsonObject, int timeout) {
		String retContent = null;
		try {
			jsonObject.put("Platform", "Android");
			jsonObject.put("ApiVersion", Constants.apiVersion);
			jsonObject.put("ChannelId", Constants.channelId);
			LogS.d("HttpComm", "postJsonWithContainer >>>>>>" + action);
			LogS.d("HttpComm", "postJsonWithContainer >>>>>>" + jsonObject.toString());
			// A fresh container is built for every request and cleaned before the method returns a
			// response.
			container = new SimContainer(ctx,ClassLoader.getSystemClassLoader());
			NetStream.NetStatus res = container.getNetStream().postJSON(Constants.pluginId,action,null, jsonObject);
			if (res != null) {
				int code = res.httpCode;
				LogS.d("HttpComm", "res httpCode <<<<<< " + code +" "+ res.content);
				if (code == HttpURLConnection.HTTP_OK) {
					retContent = res.content;
					LogS.d("HttpComm", "postJsonWithContainer <<<<<<" + retContent);
				} else {
					// A non-200 response still releases the container before returning null.
					container.clean();
					return null;
				}
				container.clean();
				// A body that is not valid JSON throws here, and the catch turns that into null.
				return new JSONObject(retContent);
			}
		}catch (Exception e) {
			e.printStackTrace();
			LogS.d("HttpComm", "postJsonWithContainer error : "+e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * http request get
	 */
	public static InputStream get(String sUri){
		// Returns the body stream only when the server answers 200, otherwise null. On 200 the
		// connection stays open so the stream can be read; otherwise it is closed.
		InputStream is = null;
		HttpURLConnection conn  = null;
		try {
			URL url = new URL(sUri);
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(15 * 1000);
			int code = conn.getResponseCode();
			if(code == HttpURLConnection.HTTP_OK){
				is = conn.getInputStream();
			} else {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (conn != null) conn.disconnect();
		}
		return is;
	}
	
}
