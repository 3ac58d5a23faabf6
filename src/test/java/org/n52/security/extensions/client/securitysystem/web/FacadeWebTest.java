package org.n52.security.extensions.client.securitysystem.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.TestServers;

/**
 * The facade jobs of the web app, through its pages as a browser sends them, against the WSS
 * stand-in.
 */
public class FacadeWebTest {

    /**
     * The password authentication method: newFacade.do must offer it, and newFacadeExtended.do
     * stores it as the chosen method.
     */
    private static final String PASSWORD_METHOD = "urn:opengeospatial:authNMethod:OWS:1.0:password";

    private static String sWeb;

    private static String sWss;

    @BeforeClass
    public static void startServers() throws Exception {
        sWeb = TestServers.webURL();
        sWss = TestServers.wssURL();
    }

    private static String login(String pFacade, String pPassword) throws Exception {
        return TestServers.postForm(sWeb + "/login.do", "wssURL", sWss, "facadeServerName", pFacade,
            "username", "alice", "password", pPassword);
    }

    private static String newFacadeExtended(String pFacade, String pPassword) throws Exception {
        return TestServers.postForm(sWeb + "/newFacadeExtended.do", "wssURL", sWss, "facadeServerName", pFacade,
            "username", "alice", "password", pPassword, "chosenAuthNMethod", PASSWORD_METHOD);
    }

    /**
     * The facade file is in the XML properties format, with keys such as "new1.wssURL". A missing
     * file counts as having no facades.
     */
    private static Properties facadeFile() throws Exception {
        Properties lProps = new Properties();
        if (!new File(SecurityGatewayServlet.FACADE_CONFIG_FILE).exists()) {
            return lProps;
        }
        try (InputStream in = new FileInputStream(SecurityGatewayServlet.FACADE_CONFIG_FILE)) {
            lProps.loadFromXML(in);
        }
        return lProps;
    }

    @Test
    public void loginShowsUserAndFacade() throws Exception {
        String lPage = login("login1", "secret");
        assertTrue(lPage, lPage.contains("Logged in: alice"));
        assertTrue(lPage, lPage.contains(sWeb + "/facade/login1"));
    }

    @Test
    public void newFacadeOffersMethodsAndStoresTheChosenOne() throws Exception {
        String lPage = TestServers.postForm(sWeb + "/newFacade.do", "wssURL", sWss, "facadeServerName", "new1",
            "username", "alice", "password", "secret");
        // Both authentication methods appear as option values on the page, so a browser can choose
        // either.
        assertTrue(lPage, lPage.contains("value=\"" + PASSWORD_METHOD + "\""));
        assertTrue(lPage, lPage.contains("value=\"urn:opengeospatial:authNMethod:OWS:1.0:wauthns\""));

        lPage = newFacadeExtended("new1", "secret");
        // After a successful extended creation, the facades list page is returned.
        assertTrue(lPage, lPage.contains("<h1>Facades</h1>"));
        assertEquals(PASSWORD_METHOD, facadeFile().getProperty("new1.authNMethod"));
    }

    @Test
    public void removeDropsTheFacadeFromTheFile() throws Exception {
        newFacadeExtended("gone1", "secret");
        // The facade is stored under its name, so the key gone1.wssURL holds the WSS URL.
        assertEquals(sWss, facadeFile().getProperty("gone1.wssURL"));
        TestServers.postForm(sWeb + "/remove.do", "facadeID", "gone1");
        assertFalse(facadeFile().containsKey("gone1.wssURL"));
    }

    @Test
    public void ssoLoginAnswersTheFacadeURL() throws Exception {
        String lAnswer = TestServers.postForm(sWeb + "/ssoLogin.do", "wssURL", sWss, "ticket", "PHNhbWw+",
            "facadeServerName", "sso1");
        // The answer is a bare XML element, not a page, and its text is the gateway URL of the new
        // facade.
        assertEquals("<SSOLoginResponse status=\"ok\">" + sWeb + "/facade/sso1</SSOLoginResponse>", lAnswer);
    }

    @Test
    public void gatewayPassesRequestsOnWithTheFacadesCredential() throws Exception {
        // A successful login stores the facade, so the gateway can find gate1 and pass the request
        // on with alice's password.
        login("gate1", "secret");
        assertEquals("REQUEST=GetMap&LAYERS=roads",
            TestServers.send(sWeb + "/facade/gate1?REQUEST=GetMap&LAYERS=roads", null, null).body());
    }

    @Test
    public void refusals() throws Exception {
        // Each action refuses in its own way: the login page names the user, the extended creation
        // stores nothing, the SSO login answers "failed", and bad1 was never stored, so the
        // gateway gives 404.
        String lPage = login("bad1", "wrong");
        assertTrue(lPage, lPage.contains("Login failed: alice"));
        lPage = newFacadeExtended("bad2", "wrong");
        assertTrue(lPage, lPage.contains("Login failed: credentials are not valid"));
        assertFalse(facadeFile().containsKey("bad2.wssURL"));
        assertEquals("<SSOLoginResponse status=\"failed\">AuthenticationFailed</SSOLoginResponse>",
            TestServers.postForm(sWeb + "/ssoLogin.do", "wssURL", sWss, "ticket", "not base64!", "facadeServerName", "bad3"));
        assertEquals(404, TestServers.send(sWeb + "/facade/bad1?REQUEST=GetMap", null, null).statusCode());
    }
}
