/*
 * Starts a JDK HttpServer on a loopback port, points ServerEnvironment at it and sends one
 * GenericRequest through HttpExecutor.execute; the handler echoes the method and raw body inside a
 * JSON reply, so the asserts show both the request arriving and its reply parsed into request
 * data.
 */
package com.garrevan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.HttpExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A plain app-API request reaches the server the setting points at (127.0.0.1) and reads its reply. */
@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {

    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void requestReachesLoopbackServerAndReadsReply() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back for the base URL
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context is /v2/feedback while the request names /feedback, so the request only
        // reaches this handler if the executor's URL puts /v2 between the base URL and the path.
        server.createContext("/v2/feedback", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = read(exchange.getRequestBody());
                // The body is spliced in without quoting, so it must itself be JSON; the request's
                // {"content":"works"} becomes the got object.
                byte[] reply = ("{\"code\":\"0\",\"method\":\"" + exchange.getRequestMethod() + "\",\"got\":" + body + "}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        ServerEnvironment.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());

        GenericRequest request = new GenericRequest("/feedback", "POST", "{\"content\":\"works\"}");
        HttpExecutor.execute(request);

        assertTrue(request.isSucceeded());
        assertEquals("POST", request.getData().getString("method"));
        assertEquals("works", request.getData().getJSONObject("got").getString("content"));
    }

    /**
     * Decodes UTF-8 only after every chunk is read, so a character split across two reads stays
     * whole.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
