/*
 * Stand-in for the game's update server (not part of this project), on the JDK's HttpServer: it
 * offers the game library it is handed. Every path answers with the update description
 * (<update><files><item fn="libFireJudge.so" url ver md5 len/></files></update>) but
 * /libFireJudge.zip, the zip that holds the library as libFireJudge.so.
 */
package updateserver;

import com.ralratia.util.MD5Util;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    /** Serves library, as version, on localhost:port until the returned server is stopped. */
    public static HttpServer start(int port, File library, String version) throws Exception {
        byte[] so = Files.readAllBytes(library.toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("libFireJudge.so"));
        out.write(so);
        out.close();
        final byte[] zip = bytes.toByteArray();
        String md5 = MD5Util.getFileMD5String(library);
        final byte[] description = ("<update><files><item fn=\"libFireJudge.so\" url=\"http://localhost:" + port
                + "/libFireJudge.zip\" ver=\"" + version + "\" md5=\"" + md5 + "\" len=\"" + zip.length
                + "\"/></files></update>").getBytes("UTF-8");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, description.length);
            exchange.getResponseBody().write(description);
            exchange.close();
        });
        server.createContext("/libFireJudge.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        server.start();
        return server;
    }
}
