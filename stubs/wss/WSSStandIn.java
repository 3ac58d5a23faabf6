/*
 * STAND-IN for a Web Security Service (WSS 1.1): the real WSS is a server that can't be had here.
 * It answers the key-value-pair requests that the project's WSS clients send, and nothing more:
 *   GetCapabilities  - the password and the wauthns authentication methods
 *   GetSession       - a fresh session id when METHOD and CREDENTIALS pass
 *   DoService        - the decoded SERVICEREQUEST it would pass on to the protected service
 * Credentials are "username,password" checked against the users it was started with; under
 * wauthns a SAML ticket passes too, when it is valid non-empty Base64.
 * Refusals are an ExceptionReport with a non-200 status.
 *
 * Start: java stubs/wss/WSSStandIn.java PORT user=password ...
 */
package wss;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WSSStandIn {

    public static final String PASSWORD = "urn:opengeospatial:authNMethod:OWS:1.0:password";

    public static final String WAUTHNS = "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

    private final Map<String, String> users = new HashMap<>();

    private HttpServer server;

    /** Starts the stand-in on the given port (0: any free one) for the given "user=password" pairs. */
    public WSSStandIn(int port, String... userPasswords) throws IOException {
        for (String pair : userPasswords) {
            users.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the URL to give the clients as WSS URL */
    public String getURL() {
        return "http://localhost:" + server.getAddress().getPort() + "/wss";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).toUpperCase(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String request = params.get("REQUEST");
        if (request == null) {
            refuse(exchange, 400, "MissingParameterValue", "REQUEST is missing");
        } else if (request.equals("GetCapabilities")) {
            answer(exchange, 200, "text/xml", "<Capabilities service=\"WSS\" version=\"1.1\">"
                    + "<SupportedAuthenticationMethod method=\"" + PASSWORD + "\"/>"
                    + "<SupportedAuthenticationMethod method=\"" + WAUTHNS + "\"/></Capabilities>");
        } else if (!request.equals("GetSession") && !request.equals("DoService")) {
            refuse(exchange, 400, "OperationNotSupported", request + " is not supported");
        } else {
            for (String name : request.equals("GetSession") ? new String[] {"METHOD", "CREDENTIALS"}
                    : new String[] {"METHOD", "CREDENTIALS", "SERVICEREQUEST", "FACADEURL"}) {
                if (params.get(name) == null) {
                    refuse(exchange, 400, "MissingParameterValue", name + " is missing");
                    return;
                }
            }
            String method = params.get("METHOD");
            if (!method.equals(PASSWORD) && !method.equals(WAUTHNS)) {
                refuse(exchange, 400, "InvalidParameterValue", "method " + method + " is not supported");
            } else if (!accepts(method, params.get("CREDENTIALS"))) {
                refuse(exchange, 403, "AuthenticationFailed", "credentials are not valid");
            } else if (request.equals("GetSession")) {
                answer(exchange, 200, "text/plain", UUID.randomUUID().toString());
            } else {
                answer(exchange, 200, "text/plain", params.get("SERVICEREQUEST"));
            }
        }
    }

    private boolean accepts(String method, String credentials) {
        int comma = credentials.indexOf(',');
        if (comma >= 0) {
            String password = users.get(credentials.substring(0, comma));
            return password != null && password.equals(credentials.substring(comma + 1));
        }
        if (!method.equals(WAUTHNS) || credentials.isEmpty()) {
            return false;
        }
        try {
            return Base64.getDecoder().decode(credentials).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void refuse(HttpExchange exchange, int status, String code, String text) throws IOException {
        answer(exchange, status, "text/xml", "<ExceptionReport><Exception exceptionCode=\"" + code + "\">" + text
                + "</Exception></ExceptionReport>");
    }

    private void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WSSStandIn standIn = new WSSStandIn(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("WSS stand-in listening at " + standIn.getURL());
    }
}
