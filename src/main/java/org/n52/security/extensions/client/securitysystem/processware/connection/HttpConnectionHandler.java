/*
 * Runs a small HTTP/1.0 front end on the facade port. The daemon thread accepts connections and
 * hands each socket to its own thread. That thread reads the request line, takes the path after
 * the slash as the facade name and the text after '?' as the query, and looks the facade up in the
 * manager of the server config file. It then relays the WSS's answer to a DoService request, with
 * its status and content type. An unknown name gets a 400 answer carrying an exception report.
 */
package org.n52.security.extensions.client.securitysystem.processware.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.extensions.client.securitysystem.processware.gui.Constants;
import org.n52.security.extensions.client.securitysystem.processware.gui.GUI;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;

/**
 * Listens on the facade port for the requests of a mapping client, GET /server?query, and passes
 * each on to the WSS of that server's facade as DoService.
 */
public class HttpConnectionHandler extends Thread {

    private static Logger LOGGER = Logger.getLogger(HttpConnectionHandler.class);

    private ServerSocket serverSocket;

    /**
     * Stays 1010 when the property is not a number. It is also the port written into the facade
     * URL sent to the WSS.
     */
    private int port = 1010;

    /**
     * Binds the facade port of the properties file, 1010 when none is set.
     */
    public HttpConnectionHandler() {
        // As a daemon, the listener does not keep the JVM running once the window exits.
        setDaemon(true);
        try {
            port = Integer.parseInt(GUI.loadPreferences().getProperty("facade.port", "1010"));
        } catch (NumberFormatException e) {
            LOGGER.error(e, e);
        }
        try {
            // If binding fails, serverSocket stays null and run returns at once, so no request is
            // served.
            serverSocket = new ServerSocket(port);
            LOGGER.info("listening on port " + port);
        } catch (IOException e) {
            LOGGER.error("could not listen on port " + port, e);
        }
    }

    public void run() {
        // Ends only when serverSocket is null. An accept error is logged and the loop goes on.
        while (serverSocket != null) {
            try {
                final Socket socket = serverSocket.accept();
                // One thread per connection, so a slow WSS answer does not hold up other requests.
                new Thread() {
                    public void run() {
                        handle(socket);
                    }
                }.start();
            } catch (IOException e) {
                LOGGER.error(e, e);
            }
        }
    }

    /**
     * Answers one request of the mapping client.
     */
    private void handle(Socket socket) {
        // The socket is closed after the answer or after an error.
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = reader.readLine();
            // GUI.checkConnection opens and closes a socket without sending anything, which ends
            // up here.
            if (line == null) {
                // a connection check, closed without a request
                return;
            }
            String[] requestLine = line.split(" ");
            // Consumes the header lines up to the blank line before answering.
            for (String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()) {
                // headers are not used
            }
            // "GET /myServer?SERVICE=WMS HTTP/1.0" gives target "/myServer?SERVICE=WMS", server
            // "myServer" and query "SERVICE=WMS". A request line with no target gives "/" and
            // server "".
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int queryStart = target.indexOf('?');
            String server = URLDecoder.decode(target.substring(1, queryStart < 0 ? target.length() : queryStart), StandardCharsets.UTF_8);
            FacadeConfiguration facade = FacadeConfigurationManager.getInstance(new File(Constants.SERVER_CONFIG_FILE)).getFacade(server);

            // Kept only for an unknown facade; otherwise the WSS's status replaces it.
            int status = HttpURLConnection.HTTP_BAD_REQUEST;
            String contentType = "text/xml";
            byte[] body;
            if (facade == null) {
                body = ("<ExceptionReport><Exception exceptionCode=\"" + Constants.EXCEPTIONCODE_PARAM_MISSING
                        + "\">No server '" + server + "' is configured</Exception></ExceptionReport>").getBytes(StandardCharsets.UTF_8);
            } else {
                // The facade URL is rebuilt from this handler's own port and the server name, the
                // same form GUI.showFacadeURL displays.
                HttpURLConnection con = doService(facade, queryStart < 0 ? "" : target.substring(queryStart + 1),
                        "http://localhost:" + port + "/" + server);
                status = con.getResponseCode();
                contentType = con.getContentType();
                // readBody reads the error stream for statuses of 400 and above, so WSS refusals
                // reach the mapping client as well.
                body = WSS1_1Adapter.readBody(con);
            }
            OutputStream out = s.getOutputStream();
            // Content-Length is the byte count of the body, and Connection: close matches the one
            // request per socket.
            out.write(("HTTP/1.0 " + status + " \r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Passes a request of a mapping client on to the facade's WSS as DoService.
     *
     * @param query the mapping client's query string
     * @param facadeURL the URL the mapping client sent its request to
     * @return the connection holding the WSS's answer
     */
    public static HttpURLConnection doService(FacadeConfiguration facade, String query, String facadeURL) throws IOException {
        // Without a chosen method, the password method constant is sent as it stands; otherwise
        // the method's URN is URL-encoded.
        String method = facade.getAuthenticationMethod() == null ? Constants.WSSVAL_PWD_AUTHMETHOD
                : URLEncoder.encode(facade.getAuthenticationMethod().getTextualRepresentation(), StandardCharsets.UTF_8);
        // The mapping client's whole query is URL-encoded into a single parameter, so its '&' and
        // '=' do not split into WSS parameters.
        return WSS1_1Adapter.open(facade.getWssURL(), WSS1_1Adapter.query("WSS", Constants.WSSVAL_VERSION, Constants.WSSVAL_DOSERVICE) + "&"
                + Constants.WSSVAR_AUTHMETHOD + "=" + method + "&"
                + Constants.WSSVAR_CREDS + "=" + URLEncoder.encode(SecuritySystemClient.encodeCredentials(facade.getPasswordCredential()), StandardCharsets.UTF_8) + "&"
                + Constants.WSSVAR_SREQUEST + "=" + URLEncoder.encode(query == null ? "" : query, StandardCharsets.UTF_8) + "&"
                + Constants.WSSVAR_FACADE + "=" + URLEncoder.encode(facadeURL, StandardCharsets.UTF_8));
    }
}
