/*
 * Edits the facade port and the HTTP proxy settings. When the file at Constants.PROPERTIES_FILE
 * exists, the settings are loaded from it; otherwise the port is 1010 and the proxy comes from the
 * JVM's http.proxy* properties. saveSettings checks the port, copies the proxy fields into both
 * the system properties and the Properties table, writes the file, updates the applied port and
 * passes false to the parent's setConnectionStatus. It runs on Enter in the port field and from
 * the settings button, which also hides the dialog. getPort reports the last applied port, not the
 * one being typed.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * provides a preferences dialog, set with that, a proxy-server can be set up. Also the facade port can be set up with that
 *
 */

public class PreferencesDialog extends JDialog {
	
	private Logger LOGGER = Logger.getLogger (PreferencesDialog.class);
	
	//proxy-components
	private JPanel proxyPanel;
	private JRadioButton useProxyRadioButton;
	private JLabel proxyPortLabel;
	private JTextField proxyPortField;
	private JLabel proxyNameLabel;
	private JTextField proxyNameField;
	private JButton useSettingsButton;
	private JLabel nonProxyHostsLabel;
	private JTextArea nonProxyHostsText;
		
	//port-components
	private JPanel prefPanel;
	private JLabel outputLabel;
	private JTextField portInputField;
	private JLabel portLabel;
	/**
	 * Shows the port currently in effect; getPort parses this label, not the input field.
	 */
	private JLabel portSetLabel;
	/**
	 * Holds what was loaded from the file and is written back whole by saveSettings, so keys it
	 * does not set, such as http.nonProxyHosts while the proxy is off, keep their loaded values.
	 */
	private Properties properties;
	
	//parent
	private GUI gui;
	
    public PreferencesDialog(GUI gui) {
        super(gui,Constants.getLangProp("preferences_dialog_title"));
        this.gui = gui;
        properties = new Properties();
        // The components must exist before the loading below writes into them.
        initComponents ();


		File propertyFile = new File (Constants.PROPERTIES_FILE);
		
		//if propertyFile doesn't exist, use defaults
		if (!propertyFile.exists ()) {
		    LOGGER.info ("propertyFile doesn't exist, using defaults.");
		    // With no file, the proxy values come from the JVM, which GUI_Standalone may already
		    // have filled from the browser plugin settings.
		    portInputField.setText ("1010");
		    portSetLabel.setText ("1010");
		    
		    String proxyHost = System.getProperty ("http.proxyHost");
		    String proxyPort = System.getProperty ("http.proxyPort");
		    String nonProxyHosts = System.getProperty ("http.nonProxyHosts");
		    this.setProxySettings (proxyHost, proxyPort, nonProxyHosts);
		   
		} else {
		    //show last settings
		    try (InputStream in = new FileInputStream (propertyFile)) {
				// Any exception while reading is only logged, and the fields keep whatever had
				// been set before the failure.
				properties.load (in);
				
				portInputField.setText (properties.getProperty("facade.port"));
			    portSetLabel.setText (properties.getProperty("facade.port"));
			    
			    String proxyHost = properties.getProperty ("http.proxyHost");
			    String proxyPort = properties.getProperty ("http.proxyPort");
			    String nonProxyHosts = properties.getProperty ("http.nonProxyHosts");
			    this.setProxySettings (proxyHost, proxyPort, nonProxyHosts);
			    
	    	}catch (Exception e ) {
			    LOGGER.error (e, e);
			}
		}
    }
    
    

    
    private void initComponents () {
        proxyPanel = new JPanel();
        useProxyRadioButton = new JRadioButton(Constants.getLangProp("preferences_use_proxy_radio_button"));

        proxyPortLabel = new JLabel("Proxy Port:");
        // The defaults 8080 and proxy stay in the fields unless setProxySettings replaces them.
        proxyPortField = new JTextField("8080");		
        
        proxyNameLabel = new JLabel("Proxy Host:");
        proxyNameField = new JTextField("proxy");        
        
        useSettingsButton = new JButton(Constants.getLangProp("preferences_use_this_settings_button"));
        
        nonProxyHostsLabel = new JLabel("nonProxyHosts:  (seperator: \'|')");        
        nonProxyHostsText = new JTextArea(); 		
		
		prefPanel = new JPanel();
		portLabel = new JLabel();
		portInputField = new JTextField();
		outputLabel = new JLabel();
		portSetLabel = new JLabel();
        
		//proxyPanel management
        MyGridBagLayout proxyPanelLayout = new MyGridBagLayout(proxyPanel);
        proxyPanel.setLayout (proxyPanelLayout);
        proxyPanel.setBorder (new TitledBorder(Constants.getLangProp("preferences_proxy_panel_title")));
        
        // Proxy grid: the radio button spans both columns in row 0, the host and port label/field
        // pairs fill rows 1 and 2, and the non-proxy label and the full-width text area fill rows
        // 3 and 4.
        proxyPanelLayout.addComponent(useProxyRadioButton, 0,0,2,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
        proxyPanelLayout.addComponent(proxyNameLabel, 0,1,1,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
        proxyPanelLayout.addComponent(proxyNameField, 1,1,1,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
        proxyPanelLayout.addComponent(proxyPortLabel, 0,2,1,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
        proxyPanelLayout.addComponent(proxyPortField, 1,2,1,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);        

        proxyPanelLayout.addComponent(nonProxyHostsLabel, 0,3,1,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);              
        proxyPanelLayout.addComponent(nonProxyHostsText, 0,4,2,1,100,100, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);

        //enable the proxy fields only while the radio button is selected
        useProxyRadioButton.addActionListener (new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
		        if (useProxyRadioButton.isSelected ()) {
		            proxyPortField.setEnabled (true);
	                proxyNameField.setEnabled (true);
	                nonProxyHostsText.setEditable(true);
		        } else {
				    proxyPortField.setEnabled (false);
				    proxyNameField.setEnabled (false);
				    nonProxyHostsText.setEditable(false);
		        }
		    }
		});
		
		
		//prefPanel management
		MyGridBagLayout prefPanelLayout = new MyGridBagLayout(prefPanel);
        prefPanel.setLayout(prefPanelLayout);
        prefPanel.setBorder(new TitledBorder(Constants.getLangProp("preferences_port_panel_title")));
		
		portLabel.setText(Constants.getLangProp("preferences_enter_port"));
		prefPanelLayout.addComponent(portLabel, 0,0,1,1,100.0,100.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
		prefPanelLayout.addComponent(portInputField, 1,0,1,1,100.0,100.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
		
		prefPanelLayout.addComponent(outputLabel, 0,1,1,1,100.0,100.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
		prefPanelLayout.addComponent(portSetLabel, 1,1,1,1,100.0,100.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets (4,4,4,4), 6, 6);
		
		portInputField.setToolTipText(Constants.getLangProp("preferences_port_textfield_tooltip"));
		// Pressing Enter in the port field saves at once, without hiding the dialog.
		portInputField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					saveSettings ();
				}
			}
		});

		outputLabel.setText(Constants.getLangProp("preferences_port_set"));
        // Placeholder until the constructor writes in the loaded or default port.
        portSetLabel.setText("1010");
    		

        addWindowListener(new WindowAdapter() {
	            public void windowClosing(WindowEvent e) {
	                super.windowClosing (e);
	                dispose();
	            }
	        }
        );           
         	      
        
		// The dialog is hidden even when saving fails, because saveSettings catches its own errors
		// and returns normally.
		useSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				saveSettings ();	
				setVisible (false);
            }
        });


        //main layout
        MyGridBagLayout mainLayout = new MyGridBagLayout (this);
        // The layout goes on the content pane, which is where MyGridBagLayout adds components for
        // a JDialog target.
        getContentPane ().setLayout (mainLayout);
        
        // The short addComponent form gives horizontal fill and one-pixel insets.
        mainLayout.addComponent (prefPanel, 0,0,1,1,100,100);
        mainLayout.addComponent (proxyPanel, 0,1,1,1,100,100);
        mainLayout.addComponent (useSettingsButton, 0,2,1,1,100,100);
 
        setLocation (50, 50);
        pack();
     }
     

	/**
	 * Fills and enables the proxy fields only when host and port are both non-empty. If either one
	 * is null, the fields are disabled and the radio button is cleared. If both are present but
	 * one is empty, nothing proxy-related changes, e.g. host "proxy" with port "" leaves the
	 * initComponents defaults as they are.
	 */
	private void setProxySettings(String proxyHost, String proxyPort, String nonProxyHosts){
		
		if(proxyHost != null && proxyPort != null){
			if(!proxyHost.equals ("") && !proxyPort.equals ("")){
				this.proxyPortField.setText (proxyPort);
		    	this.proxyNameField.setText (proxyHost);
		    	this.proxyPortField.setEnabled (true);
		    	this.proxyNameField.setEnabled (true);
		        this.useProxyRadioButton.setSelected (true);
			}
		}else{
			//disable proxyPort- and -Host, since they don't exist yet.
			this.proxyPortField.setEnabled (false);
	    	this.proxyNameField.setEnabled (false);
	        this.useProxyRadioButton.setSelected (false);
		}
		
		// Non-proxy hosts are shown whenever they are present, even when no proxy is selected.
		if(nonProxyHosts != null){
			this.nonProxyHostsText.setText(nonProxyHosts);
		}
    }
     
    
    
    /**
     * If the label does not hold a number, e.g. after a file without facade.port, parseInt throws
     * NumberFormatException.
     */
    public int getPort() {
        return Integer.parseInt (this.portSetLabel.getText ());
    }


	/**
	 * Write down every setting to the properties-file
	 */
	public void saveSettings () {
		try {
			// The port is parsed first, so a non-numeric entry such as "10a0" stops the save
			// before any property or file changes, and the catch resets both port components to
			// 1010.
			int tPort = Integer.parseInt (portInputField.getText ());
			
			// gui must be non-null here, because the parent's selected server is stored along with
			// the port.
			properties.setProperty("last.selectedServer", gui.getSelectedServer());
			properties.setProperty("facade.port", ""+tPort);		

		    // With the proxy on, host, port and non-proxy hosts go both to the JVM and to the
		    // stored table; with it off, host and port become empty strings in both places, and
		    // http.nonProxyHosts is left as it was.
		    if (useProxyRadioButton.isSelected ()) {
		        System.setProperty ("http.proxyHost", proxyNameField.getText ());
		        System.setProperty ("http.proxyPort", proxyPortField.getText ());
		        System.setProperty("http.nonProxyHosts", nonProxyHostsText.getText());
		        properties.setProperty("http.proxyHost", proxyNameField.getText ());
		        properties.setProperty("http.proxyPort", proxyPortField.getText ());
		        properties.setProperty("http.nonProxyHosts", nonProxyHostsText.getText());
		    } else {
		        System.setProperty ("http.proxyHost", "");
		        System.setProperty ("http.proxyPort", "");
		        properties.setProperty("http.proxyHost", "");
		        properties.setProperty("http.proxyPort", "");
		    }
			
			File propertyFile = new File(Constants.PROPERTIES_FILE);
			// The whole table overwrites the file; try-with-resources closes the stream even if
			// store fails, and the IOException is then handled by the catch below.
			try (OutputStream os = new FileOutputStream(propertyFile)) {
				properties.store(os, "Port for facade-URL. WARNING! DO _NOT_ EDIT MANUALLY!");
			}
			// The applied port label changes only after a successful write; the user is then told
			// to restart the service.
			this.portSetLabel.setText (this.portInputField.getText ());
			gui.setConnectionStatus (false);
			LOGGER.info ("saved properties in file: '"+propertyFile+"'");
			JOptionPane.showMessageDialog (this, Constants.getLangProp("restart_service"), Constants.getLangProp("information_messge"), JOptionPane.INFORMATION_MESSAGE);
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog (this, Constants.getLangProp("malformated_port"), Constants.getLangProp("warning_messge"), JOptionPane.ERROR_MESSAGE);
			portInputField.setText ("1010");
			portSetLabel.setText ("1010");
        } catch (IOException e) {
		    LOGGER.error (e, e);
		    JOptionPane.showMessageDialog (this, e.getMessage (), Constants.getLangProp("warning_messge"), JOptionPane.ERROR_MESSAGE);
		}		
	}


    
    /**
     * Opens the dialog on its own, with no parent window.
     */
    public static void main(String args[]) {
       new PreferencesDialog (null).setVisible(true);
    }
    
}
