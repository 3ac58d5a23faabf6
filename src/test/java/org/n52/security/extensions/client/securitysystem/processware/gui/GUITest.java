/*
 * Drives the desktop windows the way a user would: each test writes the preferences file, builds a
 * window, finds components in the live Swing tree by type or by the label beside them, clicks
 * buttons and checks labels, lamps and saved files. setUp points the configuration folder under
 * target and clears earlier preference and server files. It also starts a Swing timer that
 * disposes any visible window showing an option pane and keeps its message, so message boxes never
 * wait for a click. sMessages is shared by all tests, so a test can only check that a message
 * occurred, not count messages.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.TestServers;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;

/**
 * The desktop client's jobs, in real windows (under Xvfb where there is no display), against the
 * WSS stand-in.
 */
public class GUITest {

    /** messages of the option panes, which are closed as soon as they show */
    private static List<String> sMessages = new ArrayList<String>();

    private static String sWss;

    @BeforeClass
    public static void setUp() throws Exception {
        GUI.CONFIG_FILE_DIR = "target/gui-test/config/";
        new File(GUI.CONFIG_FILE_DIR).mkdirs();
        new File(Constants.PROPERTIES_FILE).delete();
        new File(Constants.SERVER_CONFIG_FILE).delete();
        sWss = TestServers.wssURL();
        // The timer fires every 100 ms on the event thread and keeps running for the rest of the
        // JVM.
        new Timer(100, e -> {
            for (Window lWindow : Window.getWindows()) {
                List<JOptionPane> lPanes = find(lWindow, JOptionPane.class);
                // Only the first pane's message is kept, and String.valueOf turns a null message
                // into "null".
                if (lWindow.isVisible() && !lPanes.isEmpty()) {
                    sMessages.add(String.valueOf(lPanes.get(0).getMessage()));
                    lWindow.dispose();
                }
            }
        }).start();
    }

    /**
     * The search is depth first and puts each component before its children. The container passed
     * in is itself never included.
     */
    private static <T> List<T> find(Container pContainer, Class<T> pType) {
        List<T> lFound = new ArrayList<T>();
        for (Component lChild : pContainer.getComponents()) {
            if (pType.isInstance(lChild)) {
                lFound.add(pType.cast(lChild));
            }
            if (lChild instanceof Container) {
                lFound.addAll(find((Container) lChild, pType));
            }
        }
        return lFound;
    }

    /** the component laid out right after the label of the given text */
    private static Component after(Container pContainer, String pLabel) {
        Component[] lChildren = pContainer.getComponents();
        // A label that is the last child of its container matches nothing there, because it has no
        // next sibling. The recursion then continues the search inside nested containers.
        for (int i = 0; i < lChildren.length - 1; i++) {
            if (lChildren[i] instanceof JLabel && pLabel.equals(((JLabel) lChildren[i]).getText())) {
                return lChildren[i + 1];
            }
            if (lChildren[i] instanceof Container && after((Container) lChildren[i], pLabel) != null) {
                return after((Container) lChildren[i], pLabel);
            }
        }
        return null;
    }

    /**
     * The first button found depth first with exactly this text is returned; if none is found, an
     * AssertionError fails the test and names the text.
     */
    private static AbstractButton button(Container pContainer, String pText) {
        for (AbstractButton lButton : find(pContainer, AbstractButton.class)) {
            if (pText.equals(lButton.getText())) {
                return lButton;
            }
        }
        throw new AssertionError("no button " + pText);
    }

    private static JTextField field(Container pContainer, String pLabelKey) {
        // The label text comes from the language file by key, so the lookups follow whatever text
        // the GUI shows.
        return (JTextField) after(pContainer, Constants.getLangProp(pLabelKey));
    }

    /**
     * The socket is closed on return, so the port was free when checked and is not reserved
     * afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket lSocket = new ServerSocket(0)) {
            return lSocket.getLocalPort();
        }
    }

    /**
     * The file is replaced with just these two keys, so any settings saved by an earlier test are
     * gone.
     */
    private static void savePreferences(int pPort, String pLastServer) throws Exception {
        Properties lProps = new Properties();
        lProps.setProperty("facade.port", "" + pPort);
        lProps.setProperty("last.selectedServer", pLastServer);
        try (OutputStream out = new FileOutputStream(Constants.PROPERTIES_FILE)) {
            lProps.store(out, null);
        }
    }

    private static Properties loadPreferences() throws Exception {
        Properties lProps = new Properties();
        try (InputStream in = new FileInputStream(Constants.PROPERTIES_FILE)) {
            lProps.load(in);
        }
        return lProps;
    }

    private static StatusLamp lamp(Container pContainer) {
        // If the window has no StatusLamp, get(0) throws IndexOutOfBoundsException.
        return find(pContainer, StatusLamp.class).get(0);
    }

    @Test
    public void configuratorLampShowsWhetherTheFacadePortAnswers() throws Exception {
        int lPort = freePort();
        savePreferences(lPort, "");
        GUI lGui = new GUI_Configurator();
        // Nothing listens on the fresh port yet, so the lamp starts red.
        assertEquals(StatusLamp.RED_STATUS, lamp(lGui).getStatus());
        // While a socket listens on the facade port, checkConnection turns the lamp green; the try
        // block closes the socket again.
        try (ServerSocket lListener = new ServerSocket(lPort)) {
            lGui.checkConnection();
            assertEquals(StatusLamp.GREEN_STATUS, lamp(lGui).getStatus());
        }
        lGui.dispose();
    }

    @Test
    public void checkedServerIsSavedAndChosenAtTheNextStart() throws Exception {
        int lPort = freePort();
        savePreferences(lPort, "");
        GUI lGui = new GUI_Configurator();
        Container lPane = lGui.getContentPane();
        // The server name is typed into the combo box editor, the way a user would type it.
        find(lPane, javax.swing.JComboBox.class).get(0).getEditor().setItem("saved1");
        field(lPane, "gui_url_label").setText(sWss);
        button(lPane, Constants.getLangProp("gui_check_button")).doClick();
        assertEquals(Constants.getLangProp("gui_status_valid"), ((JLabel) after(lPane, Constants.getLangProp("gui_status_label"))).getText());
        assertEquals("http://localhost:" + lPort + "/saved1", ((JLabel) find(lPane, JLabel.class).get(find(lPane, JLabel.class).size() - 1)).getText());
        field(lPane, "gui_username_label").setText("alice");
        field(lPane, "gui_password_label").setText("secret");
        button(lPane, Constants.getLangProp("gui_save_button")).doClick();
        // another path to the same file: a manager of its own, which reads the file
        FacadeConfiguration lRead = FacadeConfigurationManager.getInstance(
            new File(GUI.CONFIG_FILE_DIR + "../config/" + Constants.FILENAME_SERVERS)).getFacade("saved1");
        assertEquals(sWss, lRead.getWssURL());
        assertEquals("secret", ((PasswordCredential) lRead.getPasswordCredential()).getPassword());
        lGui.dispose();

        // Naming saved1 as the last server makes the next window pick it and fill in its stored
        // URL.
        savePreferences(lPort, "saved1");
        lGui = new GUI_Configurator();
        assertEquals("saved1", lGui.getSelectedServer());
        assertEquals(sWss, field(lGui.getContentPane(), "gui_url_label").getText());
        lGui.dispose();
    }

    @Test
    public void urlOfNoWSSIsInvalid() throws Exception {
        savePreferences(freePort(), "");
        GUI lGui = new GUI_Configurator();
        // The web app's login page answers, but it is not a WSS, so the check marks it invalid and
        // leaves the username field disabled.
        field(lGui.getContentPane(), "gui_url_label").setText(TestServers.webURL() + "/login.jsp");
        button(lGui.getContentPane(), Constants.getLangProp("gui_check_button")).doClick();
        assertEquals(Constants.getLangProp("gui_status_invalid"),
            ((JLabel) after(lGui.getContentPane(), Constants.getLangProp("gui_status_label"))).getText());
        assertTrue(!field(lGui.getContentPane(), "gui_username_label").isEnabled());
        lGui.dispose();
    }

    @Test
    public void preferencesAreSavedAndShownAgain() throws Exception {
        savePreferences(freePort(), "");
        GUI lGui = new GUI_Configurator();
        lGui.getJMenuBar().getMenu(0).getItem(0).doClick();
        // The first item of the first menu opens the preferences dialog, which the test takes as
        // the window's first owned window.
        PreferencesDialog lDialog = (PreferencesDialog) lGui.getOwnedWindows()[0];
        assertTrue(lDialog.isVisible());
        try {
            field(lDialog.getContentPane(), "preferences_enter_port").setText("4711");
            // The first radio button is clicked before the proxy host field is filled.
            find(lDialog.getContentPane(), JRadioButton.class).get(0).doClick();
            ((JTextField) after(lDialog.getContentPane(), "Proxy Host:")).setText("proxy.example");
            button(lDialog.getContentPane(), Constants.getLangProp("preferences_use_this_settings_button")).doClick();
            Properties lSaved = loadPreferences();
            assertEquals("4711", lSaved.getProperty("facade.port"));
            assertEquals("proxy.example", lSaved.getProperty("http.proxyHost"));
            // A new dialog reads the saved file, so it shows whether port and proxy host came back
            // from disk.
            lDialog = new PreferencesDialog(lGui);
            assertEquals(4711, lDialog.getPort());
            assertEquals("proxy.example", ((JTextField) after(lDialog.getContentPane(), "Proxy Host:")).getText());

            // A port that is not a number brings up the malformed-port message, which the timer
            // records, and getPort then answers 1010.
            field(lDialog.getContentPane(), "preferences_enter_port").setText("no number");
            lDialog.saveSettings();
            assertTrue(sMessages.contains(Constants.getLangProp("malformated_port")));
            assertEquals(1010, lDialog.getPort());
        } finally {
            // Clearing the proxy properties from the JVM-wide system properties keeps later tests
            // in this JVM from going through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            lDialog.dispose();
            lGui.dispose();
        }
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        savePreferences(freePort(), "");
        GUI lGui = new GUI_Configurator();
        lGui.getJMenuBar().getMenu(0).getItem(1).doClick();
        // The test takes the second owned window as the help dialog.
        HelpDialog lHelp = (HelpDialog) lGui.getOwnedWindows()[1];
        assertTrue(lHelp.isVisible());
        assertTrue(find(lHelp.getContentPane(), JTextArea.class).get(0).getText().contains("Welcome to the WSC Client help."));
        lGui.dispose();
    }

    @Test
    public void standalonePassesMappingRequestsToTheWSS() throws Exception {
        int lPort = freePort();
        savePreferences(lPort, "");
        // The facade map1 is stored in the server file before the standalone window starts, so
        // that window can serve it at once.
        FacadeConfigurationManager.getInstance(new File(Constants.SERVER_CONFIG_FILE)).store(
            new FacadeConfiguration("map1", sWss, new PasswordCredential("alice", "secret"), null, -1L));
        GUI lGui = new GUI_Standalone();
        assertEquals(StatusLamp.GREEN_STATUS, lamp(lGui).getStatus());
        assertEquals("REQUEST=GetMap&LAYERS=roads",
            TestServers.send("http://localhost:" + lPort + "/map1?REQUEST=GetMap&LAYERS=roads", null, null).body());
        String lUnknown = TestServers.send("http://localhost:" + lPort + "/nosuch?REQUEST=GetMap", null, null).body();
        // An unknown facade name gets an exception report with the missing-parameter code instead
        // of a forwarded request.
        assertTrue(lUnknown, lUnknown.contains("exceptionCode=\"" + Constants.EXCEPTIONCODE_PARAM_MISSING + "\""));
        lGui.dispose();
    }

    @Test
    public void mainsOfLampAndPreferencesShowTheirWindows() throws Exception {
        // Both mains are called with null arguments, and the loop below finds their windows among
        // all open windows.
        StatusLamp.main(null);
        PreferencesDialog.main(null);
        boolean lLampShown = false;
        boolean lPreferencesShown = false;
        for (Window lWindow : Window.getWindows()) {
            // The |= keeps a true once any window matched, so the order of windows does not
            // matter.
            lLampShown |= lWindow.isVisible() && lWindow instanceof JFrame && !find(lWindow, StatusLamp.class).isEmpty();
            lPreferencesShown |= lWindow.isVisible() && lWindow instanceof PreferencesDialog;
            // Lamp frames and all dialogs are disposed so that they do not stay open for later
            // tests.
            if (lWindow instanceof JFrame && !find(lWindow, StatusLamp.class).isEmpty() || lWindow instanceof JDialog) {
                lWindow.dispose();
            }
        }
        assertTrue(lLampShown);
        assertTrue(lPreferencesShown);
    }
}
