/*
 * Swing window that manages facades: a server box, a WSS URL with a check button, a username and
 * password with a save button, and a lamp next to the facade URL. The constructor applies proxy
 * settings from the preferences, builds the components and creates the preferences dialog, and
 * only then selects the last server, because selecting fires showServer, which needs the dialog. A
 * check sends GetCapabilities and enables the user data when at least one authentication method is
 * listed. Saving stores a password facade through the shared FacadeConfigurationManager.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.SecurityServiceCapabilities;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;
import org.xml.sax.InputSource;

/**
 * Base window of the client: the servers with their Security Server URL and user data, and the
 * status of the connection the mapping client uses.
 */
public class GUI extends JFrame {

	private static Logger LOGGER = Logger.getLogger(GUI.class);

	/** directory of the configuration files, set by each main method */
	public static String CONFIG_FILE_DIR;

	private JComboBox serverBox;
	private JTextField urlField;
	private JButton checkButton;
	private JLabel urlStatusLabel;
	private JTextField usernameField;
	private JPasswordField passwordField;
	private JButton saveButton;
	private StatusLamp statusLamp;
	private JLabel facadeURLLabel;

	private PreferencesDialog preferencesDialog;
	private FacadeConfigurationManager facadeManager;

	/**
	 * Applies the saved proxy and lays out the window with the stored servers, the one saved as
	 * last.selectedServer chosen.
	 */
	public GUI() {
		super(Constants.getLangProp("gui_title"));
		// CONFIG_FILE_DIR must be set before construction, since new File(null) throws a
		// NullPointerException.
		new File(CONFIG_FILE_DIR).mkdirs();
		Properties properties = loadPreferences();
		// Only keys present in the preferences are copied into the standard Java proxy system
		// properties, which later HttpURLConnection requests to the WSS use.
		for (String key : new String[] {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}) {
			if (properties.getProperty(key) != null) {
				System.setProperty(key, properties.getProperty(key));
			}
		}
		// This is the same manager instance HttpConnectionHandler gets, since getInstance caches
		// one manager per File, so saved servers are served at once.
		facadeManager = FacadeConfigurationManager.getInstance(new File(Constants.SERVER_CONFIG_FILE));
		initComponents();
		preferencesDialog = new PreferencesDialog(this);
		if (properties.getProperty("last.selectedServer") != null) {
			serverBox.setSelectedItem(properties.getProperty("last.selectedServer"));
		}
		showServer();
	}

	/**
	 * @return what the preferences saved, nothing when they saved nothing yet
	 */
	public static Properties loadPreferences() {
		Properties properties = new Properties();
		// A missing file gives empty properties, so callers fall back to their own defaults, such
		// as port 1010. A read error is logged, and whatever loaded is returned.
		if (new File(Constants.PROPERTIES_FILE).exists()) {
			try (InputStream in = new FileInputStream(Constants.PROPERTIES_FILE)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.error(e, e);
			}
		}
		return properties;
	}

	private void initComponents() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// getStoredFacadeNames returns a TreeSet, so the names appear sorted. The box is editable
		// so that a new name can be typed.
		serverBox = new JComboBox(facadeManager.getStoredFacadeNames().toArray());
		serverBox.setEditable(true);
		serverBox.setSelectedItem("");
		urlField = new JTextField(30);
		checkButton = new JButton(Constants.getLangProp("gui_check_button"));
		urlStatusLabel = new JLabel(" ");
		usernameField = new JTextField();
		passwordField = new JPasswordField();
		saveButton = new JButton(Constants.getLangProp("gui_save_button"));
		statusLamp = new StatusLamp(16, StatusLamp.YELLOW_STATUS);
		statusLamp.setPreferredSize(new Dimension(17, 17));
		facadeURLLabel = new JLabel(" ");

		MyGridBagLayout layout = new MyGridBagLayout(this);
		getContentPane().setLayout(layout);
		layout.addComponent(new JLabel(Constants.getLangProp("gui_server_label")), 0, 0, 1, 1, 0, 0);
		layout.addComponent(serverBox, 1, 0, 2, 1, 100, 0);
		layout.addComponent(new JLabel(Constants.getLangProp("gui_url_label")), 0, 1, 1, 1, 0, 0);
		layout.addComponent(urlField, 1, 1, 1, 1, 100, 0);
		layout.addComponent(checkButton, 2, 1, 1, 1, 0, 0);
		layout.addComponent(new JLabel(Constants.getLangProp("gui_status_label")), 0, 2, 1, 1, 0, 0);
		layout.addComponent(urlStatusLabel, 1, 2, 2, 1, 100, 0);
		layout.addComponent(new JLabel(Constants.getLangProp("gui_username_label")), 0, 3, 1, 1, 0, 0);
		layout.addComponent(usernameField, 1, 3, 2, 1, 100, 0);
		layout.addComponent(new JLabel(Constants.getLangProp("gui_password_label")), 0, 4, 1, 1, 0, 0);
		layout.addComponent(passwordField, 1, 4, 1, 1, 100, 0);
		layout.addComponent(saveButton, 2, 4, 1, 1, 0, 0);

		JPanel connectionPanel = new JPanel();
		MyGridBagLayout connectionLayout = new MyGridBagLayout(connectionPanel);
		connectionPanel.setLayout(connectionLayout);
		connectionPanel.setBorder(new TitledBorder(Constants.getLangProp("gui_connection_panel_title")));
		connectionLayout.addComponent(statusLamp, 0, 0, 1, 1, 0, 0);
		connectionLayout.addComponent(facadeURLLabel, 1, 0, 1, 1, 100, 0);
		layout.addComponent(connectionPanel, 0, 5, 3, 1, 100, 100);

		serverBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showServer();
			}
		});
		checkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkURL();
			}
		});
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveServer();
			}
		});

		JMenu menu = new JMenu(Constants.getLangProp("gui_menu"));
		JMenuItem preferencesItem = new JMenuItem(Constants.getLangProp("gui_menu_preferences"));
		preferencesItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preferencesDialog.setVisible(true);
			}
		});
		JMenuItem helpItem = new JMenuItem(Constants.getLangProp("gui_menu_help"));
		helpItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new HelpDialog(GUI.this, false).setVisible(true);
			}
		});
		JMenuItem exitItem = new JMenuItem(Constants.getLangProp("gui_menu_exit"));
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		menu.add(preferencesItem);
		menu.add(helpItem);
		menu.add(exitItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);
		pack();
	}

	/**
	 * Fills the fields from the chosen server; the user data stay disabled until a check or a
	 * stored server shows the URL to be valid.
	 */
	private void showServer() {
		FacadeConfiguration facade = facadeManager.getFacade(getSelectedServer());
		boolean stored = facade != null;
		// For an unknown name, the fields keep the text they had; only their enabled state
		// changes.
		if (stored) {
			PasswordCredential credential = (PasswordCredential) facade.getPasswordCredential();
			urlField.setText(facade.getWssURL());
			usernameField.setText(credential.getUsername());
			passwordField.setText(credential.getPassword());
		}
		urlStatusLabel.setText(" ");
		// A stored server enables the user data without a new check.
		setUserDataEnabled(stored);
		showFacadeURL();
	}

	/**
	 * Sends GetCapabilities to the Security Server URL; a capabilities answer is valid.
	 */
	private void checkURL() {
		boolean valid;
		try {
			// An unreachable WSS, a refusal and an unparsable answer all land in the catch and
			// count as invalid.
			String capabilities = new WSS1_1Adapter(urlField.getText(), null).getCapabilities(Constants.WSSVAL_VERSION, "WSS")
					.getCapabilitiesXML();
			valid = !new SecurityServiceCapabilities(new InputSource(new StringReader(capabilities))).getSupportedAuthNMethods().isEmpty();
		} catch (Exception e) {
			LOGGER.info("no valid Security Server URL: " + urlField.getText(), e);
			valid = false;
		}
		urlStatusLabel.setText(Constants.getLangProp(valid ? "gui_status_valid" : "gui_status_invalid"));
		setUserDataEnabled(valid);
		showFacadeURL();
	}

	/**
	 * Stores the server with its URL and user data.
	 */
	private void saveServer() {
		String server = getSelectedServer();
		try {
			// The method is null, so HttpConnectionHandler.doService later sends the password
			// method constant. store replaces a facade of the same name and drops a transient one
			// of that name.
			facadeManager.store(new FacadeConfiguration(server, urlField.getText(),
					new PasswordCredential(usernameField.getText(), new String(passwordField.getPassword())), null, -1L));
			// Adds only names the box does not hold yet, so repeated saves leave no duplicates.
			if (((DefaultComboBoxModel) serverBox.getModel()).getIndexOf(server) < 0) {
				serverBox.addItem(server);
			}
		} catch (IOException e) {
			LOGGER.error(e, e);
			JOptionPane.showMessageDialog(this, Constants.getLangProp("gui_save_failed") + e.getMessage(),
					Constants.getLangProp("warning_messge"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void setUserDataEnabled(boolean enabled) {
		usernameField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		saveButton.setEnabled(enabled);
	}

	private void showFacadeURL() {
		facadeURLLabel.setText("http://localhost:" + preferencesDialog.getPort() + "/" + getSelectedServer());
	}

	/**
	 * Shows whether something answers on the facade port.
	 */
	public void checkConnection() {
		boolean connected;
		// Only opens and closes a socket; HttpConnectionHandler reads no request line and returns.
		try (Socket socket = new Socket("localhost", preferencesDialog.getPort())) {
			connected = true;
		} catch (IOException e) {
			connected = false;
		}
		setConnectionStatus(connected);
	}

	/**
	 * Shows the connection as up (green) or down (red).
	 */
	public void setConnectionStatus(boolean connected) {
		// The lamp is repainted so that the new colour appears at once.
		statusLamp.setStatus(connected ? StatusLamp.GREEN_STATUS : StatusLamp.RED_STATUS);
		statusLamp.repaint();
	}

	/**
	 * @return the name in the server box, typed or chosen
	 */
	public String getSelectedServer() {
		// Reads the editor, so a typed name counts even before it is confirmed. A null item
		// becomes "", and surrounding spaces are trimmed.
		Object server = serverBox.getEditor().getItem();
		return server == null ? "" : server.toString().trim();
	}
}
