package org.n52.security.service.pap.binding.licman;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration of the license manager, read from licensemanager.properties on the class
 * path.
 */
public class ConfigProperties {

	private static Properties sProperties;

	/**
	 * @return the value of the given key, null when it is not set
	 */
	public static synchronized String getConfig(String pKey) {
		// The file is loaded once, on the first call, under the class lock. Later calls read the
		// cached values, so edits to the file are not seen.
		if (sProperties == null) {
			sProperties = new Properties();
			try (InputStream in = ConfigProperties.class.getResourceAsStream("/licensemanager.properties")) {
				sProperties.load(in);
			} catch (IOException e) {
				throw new RuntimeException("Could not read licensemanager.properties", e);
			}
		}
		return sProperties.getProperty(pKey);
	}
}
