/*
 * Stand-in for the back-end server, which cannot be had: a loopback HTTP server. A POST's "data"
 * field is decrypted when it has key, value and sign (decrypt2 when it also has a userKey, else
 * decrypt); other data is taken as plain JSON. The answer is an account of what was received: the
 * path, the data's fields (a long value as its length and MD5) and each uploaded file's name, size
 * and MD5, encrypted the way the request was, and plain for a path that contains "public". Data
 * that does not decrypt gets 400 with {"message": ...}. A GET serves a file from the folder it was
 * given.
 */
package server;

import cn.com.untech.suqian.loan.jni.UTAlgJNI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final int LONG_VALUE = 64;
    private static final String SEP = "~|~";

    private final HttpServer mServer;
    private final File mFiles;

    private BackendServer(HttpServer server, File files) {
        mServer = server;
        mFiles = files;
    }

    /** Listens on the host and port of baseUrl, serving GETs from the folder files. */
    public static BackendServer start(String baseUrl, File files) throws IOException {
        URI uri = URI.create(baseUrl);
        BackendServer backend = new BackendServer(
                HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0), files);
        backend.mServer.createContext("/", backend::handle);
        backend.mServer.start();
        return backend;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(mFiles, path);
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    sendMessage(exchange, 404, "not found: " + path);
                }
                return;
            }
            JSONObject files = new JSONObject();
            Map<String, String> fields = readFields(exchange, files);
            String data = fields.get("data");
            JSONObject request = data == null ? new JSONObject() : new JSONObject(data);
            boolean sealed = request.has("key") && request.has("value") && request.has("sign");
            String userKey = sealed && request.has("userKey") ? request.getString("userKey") : null;
            String plain = data == null ? "" : data;
            if (sealed) {
                String parts = request.getString("key") + SEP + request.getString("value") + SEP + request.getString("sign");
                plain = middle(userKey != null ? UTAlgJNI.decrypt2(parts + SEP + userKey) : UTAlgJNI.decrypt(parts));
            }
            if (plain == null) {
                sendMessage(exchange, 400, "数据无法解密");
                return;
            }
            JSONObject answer = new JSONObject().put("path", path)
                    .put("data", account(new JSONObject(plain.isEmpty() ? "{}" : plain)));
            if (files.length() > 0) {
                answer.put("files", files);
            }
            send(exchange, 200, encrypted(answer.toString(), path, userKey).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            sendMessage(exchange, 400, "bad data: " + e.getMessage());
        }
    }

    private static String encrypted(String answer, String path, String userKey) throws JSONException {
        if (path.contains("public")) {
            return answer;
        }
        String[] parts = (userKey != null ? UTAlgJNI.encrypt2(answer, userKey) : UTAlgJNI.encrypt(answer)).split("~\\|~");
        JSONObject sealed = new JSONObject().put("key", parts[0]).put("value", parts[1]).put("sign", parts[2]);
        return (userKey != null ? sealed.put("userKey", parts[3]) : sealed).toString();
    }

    private static String middle(String decrypted) {
        return decrypted == null ? null : decrypted.split("~\\|~")[1];
    }

    /** The fields, with a long value as its length and MD5 (of its bytes, Base64-decoded when it is Base64). */
    private static JSONObject account(JSONObject data) throws JSONException {
        JSONObject account = new JSONObject();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = data.get(key);
            if (value instanceof String && ((String) value).length() > LONG_VALUE) {
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode((String) value);
                } catch (IllegalArgumentException e) {
                    bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                }
                value = new JSONObject().put("length", bytes.length).put("md5", md5(bytes));
            }
            account.put(key, value);
        }
        return account;
    }

    /** Form fields; for multipart, each file part is put into files as name, size and MD5. */
    private static Map<String, String> readFields(HttpExchange exchange, JSONObject files) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<>();
        if (!type.startsWith("multipart/")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return fields;
        }
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(all, boundary, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(all, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headerEnd + 4, next);
            String name = quoted(headers, "name");
            String fileName = quoted(headers, "filename");
            if (fileName == null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                files.append(name, new JSONObject().put("name", fileName).put("size", content.length).put("md5", md5(content)));
            }
            at = next;
        }
        return fields;
    }

    private static String quoted(String headers, String attribute) {
        Matcher matcher = Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendMessage(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, ("{\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
