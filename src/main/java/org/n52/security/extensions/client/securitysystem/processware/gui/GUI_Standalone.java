/*
 * Launches the standalone client. main copies the browser plugin's proxy settings into the JVM's
 * standard http.nonProxyHosts, http.proxyHost and http.proxyPort properties, then builds the
 * window on the Swing event thread. The constructor starts an HttpConnectionHandler and then calls
 * checkConnection.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.awt.EventQueue;
import java.util.StringTokenizer;

import org.n52.security.extensions.client.securitysystem.processware.connection.HttpConnectionHandler;

/**
 * simple GUI, that handles all the interactions between the user and the SecuritySystem as well as between the user and the ServiceConfigurator
 */
public class GUI_Standalone extends GUI{

	
	public GUI_Standalone(){
		//start Listener
		HttpConnectionHandler httpConnector = new HttpConnectionHandler();
		httpConnector.start();
		checkConnection ();
	}
	
	
	
	public static void main (String[] args) {
		
		System.out.println ("starting GUI_Standalone...");
		// Config files are looked up under the user's home directory, while GUI_Configurator uses
		// the working directory.
		CONFIG_FILE_DIR = System.getProperty ("user.home") + "/config/";
		
		// Turns the comma-separated bypass list into the pipe-separated form, e.g. "a,b" becomes
		// "a|b"; the property is rewritten after each entry, so it ends up holding the fully
		// joined list.
		if(System.getProperty ("javaplugin.proxy.config.bypass") != null) {
			String[] bypass = System.getProperty ("javaplugin.proxy.config.bypass").split (",");
			StringBuffer nonProxyHosts = new StringBuffer ();
			for (int i = 0; i < bypass.length; i++) {
				nonProxyHosts.append (bypass[i]);
				if (i != bypass.length - 1) {
					nonProxyHosts.append ("|");
				}
				if (nonProxyHosts.length () > 0) {
					System.setProperty ("http.nonProxyHosts", nonProxyHosts.toString ());
				}
			}
		}

		// Uses the first comma-separated entry that starts with "http=", e.g.
		// "ftp=f:21,http=proxy:3128" gives host proxy and port 3128, while "http=proxy" falls back
		// to port 80.
		if(System.getProperty ("javaplugin.proxy.config.list") != null) {
			StringTokenizer lProxyListTokenizer = new StringTokenizer (System.getProperty ("javaplugin.proxy.config.list"), ",");
			String lHttpToken = null;
			boolean lHttpTokenFound = false;
			while (lProxyListTokenizer.hasMoreTokens () && !lHttpTokenFound) {
				lHttpToken = lProxyListTokenizer.nextToken ();
				lHttpTokenFound = lHttpToken.startsWith ("http=");
			}
			
			if (lHttpTokenFound) {
				
				// according to the configuration http.proxyHost may have it's own port specification.
				String[] lHostAndPort = lHttpToken.substring ("http=".length ()).split (":");
				
				String lHost = lHostAndPort.length > 0 ? lHostAndPort[0] : "";
				String lPort = lHostAndPort.length > 1 ? lHostAndPort[1] : "80";
	
				System.setProperty ("http.proxyHost", lHost);						
				System.setProperty ("http.proxyPort", lPort);
				
			}
		}
		
		// The window is built on the event dispatch thread, only after the proxy properties above
		// have been set.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new GUI_Standalone ().setVisible(true);
			}
		});

	}
}
