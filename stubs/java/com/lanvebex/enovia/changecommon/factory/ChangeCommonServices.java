// Stand-in for the host platform's change-common settings service (implementation reading changecommon.properties); the real one cannot be had.
package com.lanvebex.enovia.changecommon.factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.lanvebex.enovia.changecommon.interfaces.IChangeCommonServices;

import matrix.db.Context;

/**
 * Reads the host settings from the classpath resource changecommon.properties.
 */
class ChangeCommonServices implements IChangeCommonServices {

	static final String RESOURCE = "changecommon.properties";

	private final Properties settings = new Properties();

	ChangeCommonServices() throws IOException {
		ClassLoader loader = ChangeCommonServices.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IOException("host settings " + RESOURCE + " not found on the classpath");
			}
			settings.load(in);
		}
	}

	@Override
	public String getIssueApprovalEnablement(Context context) {
		return settings.getProperty("issue.approval.enablement", "").trim();
	}

	@Override
	public boolean getIssueGenericNewEnablement(Context context) {
		return Boolean.parseBoolean(settings.getProperty("issue.generic.new.enablement", "false").trim());
	}

	@Override
	public boolean getIssueNewTemplateEnablement(Context context) {
		return Boolean.parseBoolean(settings.getProperty("issue.template.new.enablement", "false").trim());
	}
}
