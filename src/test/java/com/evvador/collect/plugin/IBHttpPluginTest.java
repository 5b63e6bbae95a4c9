package com.evvador.collect.plugin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;

import support.PluginTestCase;

import static org.junit.Assert.assertEquals;

public class IBHttpPluginTest extends PluginTestCase {

    @Test
    public void postsTheEncryptedDataAndAnswersTheDecryptedReply() throws Exception {
        String gateway = startServer(null);
        new IBHttpPlugin(engine).httpRequest(message("httpRequest",
                "{\"method\": \"" + gateway + "/http/query\", \"data\": \"{\\\"userKey\\\":\\\"uk-1\\\",\\\"q\\\":\\\"余额\\\"}\"}"));
        Reply reply = nextReply();
        assertEquals(10000, reply.code);
        JSONObject received = new JSONObject(reply.text);
        assertEquals("/http/query", received.getString("path"));
        assertEquals("余额", received.getJSONObject("data").getString("q"));
    }

    @Test
    public void anEmptyReplyAnswers99999WithItsMessage() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            new IBHttpPlugin(engine).httpRequest(message("httpRequest",
                    "{\"method\": \"http://127.0.0.1:" + empty.getAddress().getPort() + "/\", \"data\": \"{\\\"userKey\\\":\\\"uk\\\"}\"}"));
            Reply reply = nextReply();
            assertEquals(99999, reply.code);
            assertEquals("数据错误99997", reply.text);
        } finally {
            empty.stop(0);
        }
    }
}
