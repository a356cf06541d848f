/*
 * Stand-in for the FJSnneo plugin container's network stream (outside code, not served): posts
 * JSON over HTTP to <server>/<pluginId>/<action>, where <server> is the system property
 * fjsnneo.server (for example http://localhost:8080).
 */
package FJSnneo.skeleton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetStream {
    public static final String SERVER_SETTING = "fjsnneo.server";

    public static class NetStatus {
        public int httpCode;
        public String content;
    }

    /** The server's code and body, or null when it cannot be reached. */
    public NetStatus postJSON(String pluginId, String action, Object extra, JSONObject json) {
        try {
            URL url = new URL(System.getProperty(SERVER_SETTING) + "/" + pluginId + "/" + action);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            NetStatus status = new NetStatus();
            status.httpCode = conn.getResponseCode();
            InputStream in = status.httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
                in.close();
            }
            status.content = body.toString("UTF-8");
            return status;
        } catch (Exception e) {
            return null;
        }
    }
}
