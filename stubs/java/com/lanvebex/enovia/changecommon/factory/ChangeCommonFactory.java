// Stand-in for the host platform's change-common factory; the real one cannot be had.
package com.lanvebex.enovia.changecommon.factory;

import com.lanvebex.enovia.changecommon.interfaces.IChangeCommonServices;

/**
 * Gives the change-common settings service.
 */
public class ChangeCommonFactory {

	/**
	 * The settings are read from the classpath resource changecommon.properties.
	 */
	public static IChangeCommonServices createChangeCommonServiceFactory() throws Exception {
		return new ChangeCommonServices();
	}
}
