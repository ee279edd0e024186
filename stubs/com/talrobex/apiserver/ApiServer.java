// Stand-in for the app's API server (the maker's backend, not reachable here): a JDK HttpServer on
// 127.0.0.1 doing the server's work for the calls the app makes. Each call is POST /api/<method>
// with a JSON body; each answer is {"errno":0,"data":...} or {"errno":n,"msg":...}.
package com.talrobex.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Methods: uploadUserFeedback (stores the feedback, answers a ticket id), checkUpdate (answers
 * the latest version info given through {@link #setUpdateInfo}), sendVerifyCode (makes a 6-digit
 * code for the address and puts the mail it would send in the outbox), checkVerifyCode (errno 0
 * when the code is the last one sent to that address).
 */
public final class ApiServer {
    private static HttpServer server;
    private static final List<JSONObject> feedback = new ArrayList<>();
    private static final List<JSONObject> outbox = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static JSONObject updateInfo;
    private static final SecureRandom random = new SecureRandom();

    private ApiServer() {
    }

    /** Starts on 127.0.0.1 with empty stores; port 0 picks a free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        feedback.clear();
        outbox.clear();
        codes.clear();
        updateInfo = null;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", ApiServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized List<JSONObject> getFeedback() {
        return new ArrayList<>(feedback);
    }

    /** Mails sent: {"to","subject","body"}. */
    public static synchronized List<JSONObject> getOutbox() {
        return new ArrayList<>(outbox);
    }

    /** The last code sent to the address, or null. */
    public static synchronized String getLastCode(String email) {
        return codes.get(email == null ? null : email.toLowerCase(Locale.ROOT));
    }

    /** The latest version checkUpdate answers: {versionCode, versionName, url, desc, force}. */
    public static synchronized void setUpdateInfo(JSONObject info) {
        updateInfo = info;
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            String method = ex.getRequestURI().getPath().substring("/api/".length());
            JSONObject body = new JSONObject(read(ex.getRequestBody()));
            synchronized (ApiServer.class) {
                reply = answer(method, body);
            }
        } catch (JSONException e) {
            reply = error(2, "bad request body");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JSONObject answer(String method, JSONObject body) throws JSONException {
        switch (method) {
            case "uploadUserFeedback": {
                if (body.optString("message").trim().isEmpty()) {
                    return error(1, "empty message");
                }
                feedback.add(body);
                return ok("FB" + feedback.size());
            }
            case "checkUpdate":
                return ok(updateInfo == null ? new JSONObject() : updateInfo);
            case "sendVerifyCode": {
                String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
                if (email.indexOf('@') <= 0) {
                    return error(1, "invalid email");
                }
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                codes.put(email, code);
                outbox.add(new JSONObject().put("to", email).put("subject", "Verification code")
                        .put("body", "Your verification code is " + code));
                return ok(JSONObject.NULL);
            }
            case "checkVerifyCode": {
                String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
                String code = codes.get(email);
                if (code != null && code.equals(body.optString("code").trim())) {
                    return ok(JSONObject.NULL);
                }
                return error(1, "wrong code");
            }
            default:
                return error(404, "unknown method " + method);
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("errno", 0).put("data", data);
    }

    private static JSONObject error(int errno, String msg) {
        try {
            return new JSONObject().put("errno", errno).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
