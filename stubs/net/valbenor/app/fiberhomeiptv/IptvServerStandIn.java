// Stand-in for the IPTV server: serves the test clips under src/test/resources/clips as static
// files over HTTP on 127.0.0.1, on a free port, with byte ranges and 404 for a missing file.
package net.valbenor.app.fiberhomeiptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IptvServerStandIn implements AutoCloseable {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;

    public IptvServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] data;
        try (InputStream in = IptvServerStandIn.class.getResourceAsStream(
                "/clips" + exchange.getRequestURI().getPath())) {
            data = in == null ? null : in.readAllBytes();
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // Only a single bytes=start- or bytes=start-end range is honoured. Suffix and multi-part
        // ranges get the whole file with 200, and a start past the end is not answered with 416 as
        // HTTP servers do.
        if (matcher != null && matcher.matches()) {
            start = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(matcher.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, start, end - start + 1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
