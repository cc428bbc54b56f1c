/*
 * Stand-in for the game's video-upload server, which can't be had here. JDK's HttpServer on 127.0.0.1
 * with a free port; each POST to /index/<name>/index is answered with one JSON line made from what it
 * received: the path, the multipart form fields it read and the chunk's size.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UploadServer {
    private final HttpServer server;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/index/", exchange -> {
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            // ISO-8859-1 keeps one char per byte, so the chunk's size is its length
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            JSONObject answer = new JSONObject();
            try {
                answer.put("path", exchange.getRequestURI().getPath());
                for (String part : body.split("--" + boundary)) {
                    int headerEnd = part.indexOf("\r\n\r\n");
                    if (headerEnd < 0) {
                        continue;
                    }
                    String name = part.split("name=\"")[1].split("\"")[0];
                    String value = part.substring(headerEnd + 4, part.length() - 2);
                    if (part.substring(0, headerEnd).contains("filename=")) {
                        answer.put("chunkSize", value.length());
                    } else {
                        answer.put(name, value);
                    }
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
