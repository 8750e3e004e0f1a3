/*
 * Test helpers that start HTTP servers on loopback, build URLs to them, find a loopback port with
 * no listener, and serve a byte array with optional single-range support.
 */
package xyz.belretra.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test servers on 127.0.0.1.
 */
public class Servers {
    public static HttpServer start() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 means the system default. The
        // server is already running when returned; contexts added afterwards still take effect.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // The path must begin with "/" for the result to be a valid URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A port on 127.0.0.1 that nothing listens on.
     */
    public static int closedPort() throws IOException {
        // Binds an ephemeral port and closes the socket on leaving the block, so the returned port
        // has no listener at the moment of return.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * Serves data; HEAD gives its Content-Length, and with ranges a Range request gives 206 and
     * Content-Range.
     */
    public static HttpHandler serve(final byte[] data, final boolean ranges) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                // Only a single range "bytes=N-" or "bytes=N-M" matches. A missing header is
                // matched against the empty string, which fails, so the full data is served.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range != null ? range : "");
                int from = 0, to = data.length - 1, code = 200;
                // With ranges off, any Range header is ignored and the full data is returned with
                // a 200 status.
                if (ranges && m.matches()) {
                    from = Integer.parseInt(m.group(1));
                    // The end is clamped to the last index. For example, "bytes=10-99" on 20 bytes
                    // gives to=19, and "bytes=10-14" gives 5 bytes with "bytes 10-14/20".
                    if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                    code = 206;
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
                if (ex.getRequestMethod().equals("HEAD")) {
                    // HEAD reports the full data length even when a range was requested; -1 tells
                    // the server no body follows.
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                    ex.sendResponseHeaders(code, -1);
                } else {
                    // The length is inclusive of both ends, so from 10 to 14 sends 5 bytes.
                    ex.sendResponseHeaders(code, to - from + 1);
                    ex.getResponseBody().write(data, from, to - from + 1);
                }
                ex.close();
            }
        };
    }
}
