/*
 * Collects the request parameter names and values, config file names and paths, and an exception
 * code used by the client GUI, plus a lookup of localized strings that loads the language file on
 * first use.
 */
package org.n52.security.extensions.client.securitysystem.processware.gui;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds the constants for the Client 
 */
public class Constants {
	
	private static Logger LOGGER = Logger.getLogger(Constants.class);
	
	/** WebServiceSecurity variables */
	public static final String WSSVAR_SREQUEST = "SERVICEREQUEST";
	public static final String WSSVAR_REQUEST = "REQUEST";
	public static final String WSSVAR_AUTHMETHOD = "METHOD";
	public static final String WSSVAR_FACADE = "FACADEURL";
	public static final String WSSVAR_CREDS = "CREDENTIALS";
	public static final String WSSVAR_SERVICE = "SERVICE";
	public static final String WSSVAR_VERSION = "VERSION";
	
	
	/** WebServiceSecurity values */
	public static final String WSSVAL_GETCAPS = "GetCapabilities";
	public static final String WSSVAL_DOSERVICE = "DoService";
	public static final String WSSVAL_WAS_AUTHMETHOD = "urn%3Aopengeospatial%3AauthNMethod%3AOWS%3A1.0%3Awauthns";
	public static final String WSSVAL_PWD_AUTHMETHOD = "urn%3Aopengeospatial%3AauthNMethod%3AOWS%3A1.0%3Apassword";
	public static final String WSSVAL_VERSION = "1.1";
	public static final String WSSVAL_CREDSEPARATOR = ",";
	
	
	public static final String FILENAME_SERVERS = "facadeServerConfig.xml";
	public static final String FILENAME_PROPERTIES = "webSecurityClient.properties";
	
	/**
	 * Both paths are built once, when Constants is first initialized, from GUI.CONFIG_FILE_DIR as
	 * it stands then, so the launchers assign that directory at the start of main.
	 */
	public static final String SERVER_CONFIG_FILE = GUI.CONFIG_FILE_DIR+FILENAME_SERVERS;
	
	public static final String PROPERTIES_FILE = GUI.CONFIG_FILE_DIR+FILENAME_PROPERTIES;
	
	
	public static final String EXCEPTIONCODE_PARAM_MISSING = "MissingParameterValue";
	
	
	/**
	 * Created on the first getLangProp call and kept for the rest of the process.
	 */
	private static Properties languageProperties;
	
	/**
	 * Returns the appropriate String for the current language
	 */
	public static String getLangProp(String key){
		// If loading throws an IOException, the empty table stays cached, so every later lookup
		// returns null and the file is not read again.
		if(languageProperties == null) {
			languageProperties = new Properties();
			try {
				languageProperties.load(Constants.class.getResourceAsStream("/language.properties"));
			} catch (IOException e) {
				LOGGER.error(e, e);
			}
		}
		// Returns null for any key that the file does not define.
		return languageProperties.getProperty(key);
	}
}
