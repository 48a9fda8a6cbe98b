package servers.verify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the phone verification service that com.m800.phoneverification calls
 * (vs-bj.m800.com, ivs.elvavo.com: https on port 443; its last fallback, the strings
 * m800_sdk_ivs_server_scheme and m800_sdk_service_ip, http://ivs.messaging.example: port 80 of the
 * same address): the core invoke and result, and on the https service URL it hands out the SMS
 * and voice-call (IVR) code invoke and confirm, the caller-id flows (MT: the service calls from
 * a number it makes; MO: the user calls the access number it gives) with their notify requests.
 * No SMS or call can be made here: each code or caller number is made per request, kept, and
 * written to the log (and, when a run asks, delivered to the device as an SMS by Sms). A wrong
 * code or number is refused.
 */
public class Verify {

    public static final String[] HOSTS = {"vs-bj.m800.com", "ivs.elvavo.com", "ivs.messaging.example"};

    /** One verification as the service keeps it. */
    public static final class Request {
        public String phone;
        public String country;
        public String token;
        public String code;
        public String caller;
        final long started = System.nanoTime();
        public volatile boolean verified;
    }

    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final Map<String, String> accessNumbers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private HttpServer fallback;

    public void start(InetAddress address, SSLContext tls) throws IOException {
        HttpHandler handler = exchange -> {
            try {
                answer(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{}");
            }
        };
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        fallback = HttpServer.create(new InetSocketAddress(address, 80), 0);
        fallback.createContext("/", handler);
        fallback.start();
    }

    public void stop() {
        server.stop(0);
        fallback.stop(0);
    }

    /** The latest verification started for a number (its digits end with phone), or null. */
    public Request latest(String phone) {
        Request found = null;
        for (Request r : requests.values()) {
            if (r.phone.endsWith(phone) && (found == null || r.started > found.started)) {
                found = r;
            }
        }
        return found;
    }

    /** Whether the verification with this id, for this number, succeeded. */
    public boolean verified(String requestId, String phone) {
        Request r = requestId == null ? null : requests.get(requestId);
        return r != null && r.verified && phone != null && r.phone.endsWith(phone);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject out = new JsonObject();
        if (path.startsWith("/ivs/access-number/")) {
            String country = path.substring("/ivs/access-number/".length());
            out.addProperty("accessNumber", accessNumbers.computeIfAbsent(country, c -> "+" + digits(11)));
            System.out.println("verify: access number for " + country + ": " + accessNumbers.get(country));
            reply(exchange, 200, out.toString());
            return;
        }
        JsonObject in = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String id = in.has("requestId") ? in.get("requestId").getAsString() : "";
        if (path.equals("/v1.0/verification-core/invoke")) {
            Request r = new Request();
            r.phone = in.get("phoneNumber").getAsString();
            r.country = in.get("countryCode").getAsString();
            r.token = UUID.randomUUID().toString();
            requests.put(id, r);
            out.addProperty("requestId", id);
            out.addProperty("authorizationToken", r.token);
            out.addProperty("serviceUrl", "https://" + exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "") + "/ivs");
            reply(exchange, 200, out.toString());
            return;
        }
        Request r = requests.get(id);
        if (r == null || !r.token.equals(in.has("authorizationToken") ? in.get("authorizationToken").getAsString() : "")) {
            reply(exchange, 401, "{}");
            return;
        }
        String callerId = in.has("callerIdentity") ? in.get("callerIdentity").getAsString() : null;
        switch (path) {
            case "/v1.0/verification-core/result":
                out.addProperty("result", r.verified);
                if (!r.verified) {
                    out.addProperty("failureReason", "not verified");
                }
                break;
            case "/ivs/invoke":
                if (in.has("flowType")) {
                    if ("MobileTerminated".equals(in.get("flowType").getAsString())) {
                        r.caller = "+" + digits(11);
                        System.out.println("verify: calling " + r.phone + " from " + r.caller);
                    }
                    out.addProperty("requestInProcess", true);
                } else {
                    r.code = digits(4);
                    System.out.println("verify: " + in.get("method").getAsString() + " code for " + r.phone + ": " + r.code);
                    out.addProperty("result", true);
                    out.addProperty("codeLength", 4);
                }
                break;
            case "/ivs/confirm":
                r.verified |= r.code != null && r.code.equals(in.get("code").getAsString());
                out.addProperty("result", r.verified);
                break;
            case "/ivs/notify":
            case "/ivs/notify2":
                r.verified |= r.caller != null && r.caller.equals(callerId);
                out.addProperty("requestInProcess", true);
                break;
            case "/ivs/notifyOut":
                r.verified |= callerId != null && callerId.equals(accessNumbers.get(r.country));
                out.addProperty("requestInProcess", true);
                break;
            default:
                reply(exchange, 404, "{}");
                return;
        }
        reply(exchange, 200, out.toString());
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
