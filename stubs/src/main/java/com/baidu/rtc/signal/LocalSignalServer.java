/*
 * Stand-in for the RTC signalling server, run on this machine: it takes a player's offer posted as
 * JSON {"streamurl", "sdp"} and answers {"sdp"} with the offer's media turned to send-only, the
 * answer a streaming server gives a receive-only player. A post without a stream URL or SDP gets
 * HTTP 400.
 */
package com.baidu.rtc.signal;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LocalSignalServer {

    private final HttpServer mServer;

    /** Starts the server on 127.0.0.1 at the port (0 picks a free one). */
    public LocalSignalServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            int status = 200;
            String reply;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                JSONObject offer = new JSONObject(body.toString("UTF-8"));
                String sdp = offer.optString("sdp");
                if (offer.optString("streamurl").isEmpty() || sdp.isEmpty()) {
                    throw new IllegalArgumentException("streamurl and sdp are required");
                }
                reply = new JSONObject().put("sdp", sdp.replace("a=recvonly", "a=sendonly")).toString();
            } catch (Exception e) {
                status = 400;
                reply = "{\"error\":\"" + e.getMessage() + "\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
