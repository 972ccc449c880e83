// Stand-in for the app's registration server that jp.co.syrirex.push.AsyncNotificationServer posts
// to: POST /async/async-gcm/regist-gcm with JSON. It keeps each registration posted, answers 200
// with all it holds for that appId, 404 on other paths, and prints each request.
// Run: java ... jp.co.syrirex.registration.RegistrationServer PORT
package jp.co.syrirex.registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationServer implements HttpHandler {
    static final String PATH = "/async/async-gcm/regist-gcm";

    private final Map<String, JSONArray> registrations = new HashMap<String, JSONArray>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at port (0: any free port). */
    public RegistrationServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    /** The base URL to give AsyncNotificationServer. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What is held for appId, as a JSON array of the posted bodies. */
    public synchronized JSONArray registrations(String appId) {
        JSONArray held = registrations.get(appId);
        return held == null ? new JSONArray() : held;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        System.out.println("registration server: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " " + body);
        int status = 404;
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
            try {
                JSONObject registration = new JSONObject(body);
                String appId = registration.optString("appId");
                synchronized (this) {
                    JSONArray held = registrations(appId);
                    registrations.put(appId, held.put(registration));
                    answer = held.toString();
                }
                status = 200;
            } catch (JSONException e) {
                status = 400;
                answer = e.getMessage();
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer server = new RegistrationServer().start(Integer.parseInt(args[0]));
        System.out.println("registration server at " + server.url() + PATH);
    }
}
