package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.EventQueue;

/**
 * GUI where the user specifies his servers as well as the specific settings for each server
 */
public class GUI_Configurator extends GUI{
	
	public GUI_Configurator(){
		checkConnection ();
	}
	
	public static void main(String[] args) {
		
		System.out.println("starting GUI_Configurator...");
		// Config lives under the working directory here, while GUI_Standalone uses the user's
		// home. It must be set before Constants is loaded.
		CONFIG_FILE_DIR = System.getProperty("user.dir") + "/config/";
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new GUI_Configurator().setVisible(true);
			}
		});

	}
	

}
