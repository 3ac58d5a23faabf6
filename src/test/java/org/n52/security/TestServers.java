package org.n52.security;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import wss.WSSStandIn;

/**
 * The servers the tests talk to, started once: the WSS stand-in, knowing alice with password
 * secret, and the web app of src/main/webapp in a Jetty, as jetty:run starts it.
 */
public class TestServers {

    private static WSSStandIn sWss;

    private static String sWebURL;

    public static synchronized String wssURL() throws Exception {
        // Port 0 lets the system choose a free port, and getURL reports it. The server is started
        // once and shared by all tests in the JVM.
        if (sWss == null) {
            sWss = new WSSStandIn(0, "alice=secret");
        }
        return sWss.getURL();
    }

    public static synchronized String webURL() throws Exception {
        if (sWebURL == null) {
            // Port 0 again; the bound port can only be read from the connector after start.
            Server lServer = new Server(0);
            WebAppContext lContext = new WebAppContext("src/main/webapp", "/");
            // This list replaces Jetty's default configurations, so any configuration left out is
            // not applied.
            lContext.setConfigurations(new Configuration[] {new AnnotationConfiguration(), new WebInfConfiguration(),
                new WebXmlConfiguration(), new MetaInfConfiguration(), new JettyWebXmlConfiguration()});
            // the tag libraries and the JSP engine are on the class path, not in WEB-INF/lib
            lContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/struts-taglib-[^/]*\\.jar$|.*/apache-jsp-[^/]*\\.jar$");
            lServer.setHandler(lContext);
            lServer.start();
            sWebURL = "http://localhost:" + ((ServerConnector) lServer.getConnectors()[0]).getLocalPort();
        }
        return sWebURL;
    }

    /**
     * A GET, or a POST of the given body with the given content type.
     */
    public static HttpResponse<String> send(String pURL, String pContentType, String pBody) throws Exception {
        // A builder with no body set sends a GET.
        HttpRequest.Builder lRequest = HttpRequest.newBuilder(URI.create(pURL));
        if (pBody != null) {
            // The SOAPAction header, whose value is two quote characters, goes with every POST,
            // form posts too.
            lRequest.header("Content-Type", pContentType).header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(pBody));
        }
        // A new client is made per call. Error statuses do not throw; callers check statusCode.
        return HttpClient.newHttpClient().send(lRequest.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * POSTs the given names and values as a form and returns the page.
     */
    public static String postForm(String pURL, String... pNamesAndValues) throws Exception {
        StringBuilder lForm = new StringBuilder();
        // Names and values alternate, so an odd count throws ArrayIndexOutOfBoundsException. Only
        // values are encoded: ("a","x y","b","1") gives a=x+y&b=1.
        for (int i = 0; i < pNamesAndValues.length; i += 2) {
            lForm.append(i == 0 ? "" : "&").append(pNamesAndValues[i]).append('=')
                .append(URLEncoder.encode(pNamesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(pURL, "application/x-www-form-urlencoded", lForm.toString()).body();
    }
}
