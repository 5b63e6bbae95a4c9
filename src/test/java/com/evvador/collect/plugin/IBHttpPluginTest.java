/*
 * Drives IBHttpPlugin.httpRequest with messages whose "method" is a full URL and whose "data" is
 * JSON text, then takes the answer the engine hands the page through nextReply. The first test
 * sends to the back-end server started at the manifest's gateway address and expects code 10000,
 * with a reply text that names the request path and carries the data. The second expects 99999 for
 * data that is not JSON, and for three bodies returned by a local HttpServer.
 */
package com.evvador.collect.plugin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import support.PluginTestCase;

import static org.junit.Assert.assertEquals;

public class IBHttpPluginTest extends PluginTestCase {

    @Test
    public void postsTheEncryptedDataAndAnswersTheDecryptedReply() throws Exception {
        // No folder is passed, so the server gets no files to serve; the returned gateway is the
        // base of the URL below.
        String gateway = startServer(null);
        // "data" is a JSON document nested as a string, so its quotes are escaped twice: once for
        // Java and once for the outer JSON.
        new IBHttpPlugin(engine).httpRequest(message("httpRequest",
                "{\"method\": \"" + gateway + "/http/query\", \"data\": \"{\\\"userKey\\\":\\\"uk-1\\\",\\\"q\\\":\\\"余额\\\"}\"}"));
        Reply reply = nextReply();
        assertEquals(10000, reply.code);
        JSONObject received = new JSONObject(reply.text);
        assertEquals("/http/query", received.getString("path"));
        // Checks that non-ASCII text comes through the request and the reply unchanged.
        assertEquals("余额", received.getJSONObject("data").getString("q"));
    }

    @Test
    public void badDataOrAnUnreadableReplyAnswers99999() throws Exception {
        IBHttpPlugin plugin = new IBHttpPlugin(engine);
        // "no json" cannot be read as a JSON object, and the plugin answers that with 99999.
        plugin.httpRequest(message("httpRequest", "{\"method\": \"http://127.0.0.1:9/\", \"data\": \"no json\"}"));
        assertEquals(99999, nextReply().code);

        // A one-element array lets the handler read a body that the loop below changes, since a
        // lambda can only capture an effectively final local.
        String[] body = new String[1];
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of
            // unknown length, so the empty case must pass -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Each case pairs a server body with the expected reply text: an empty body, a
            // key/value/sign object that does not open, and HTML, whose text is org.json's own
            // parse message.
            String[][] cases = {{"", "数据错误99997"}, {"{\"key\":\"a\",\"value\":\"b\",\"sign\":\"c\"}", "数据无法解密"},
                    {"<html>", "Value <html> of type java.lang.String cannot be converted to JSONObject"}};
            for (String[] reply : cases) {
                body[0] = reply[0];
                // The same plugin is reused for each case, and each request is expected to give
                // exactly one reply.
                plugin.httpRequest(message("httpRequest",
                        "{\"method\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/\", \"data\": \"{\\\"userKey\\\":\\\"uk\\\"}\"}"));
                Reply answer = nextReply();
                assertEquals(99999, answer.code);
                assertEquals(reply[1], answer.text);
            }
        } finally {
            // This runs in finally so that a failed assertion still frees the port; 0 stops the
            // server without waiting.
            server.stop(0);
        }
    }
}
