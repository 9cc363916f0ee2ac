/*
 * Builds a BradezoConfig from two settings only: the CA certificate directory, stored under
 * cacertificates.path, and the OID file path, stored under oidfile.path.
 */
package com.bradezo.crypto;

import com.bradezo.BradezoConfig;

import java.io.IOException;
import java.util.Properties;

public class Configuration {

	BradezoConfig config;
	
	private Configuration() {
	}
	
	public Configuration(String path4CaCerts, String path4OIDFile) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("cacertificates.path", path4CaCerts);
		properties.setProperty("oidfile.path", path4OIDFile);
		
		this.config = new BradezoConfig(properties);
	}

	public BradezoConfig getBradezoConfig() {
		return config;
	}
}
