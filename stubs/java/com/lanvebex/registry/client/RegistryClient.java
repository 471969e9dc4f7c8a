// Stand-in for the host platform's service registry client; the real one cannot be had.
package com.lanvebex.registry.client;

import java.util.List;
import java.util.logging.Logger;

/**
 * Looks up the URLs of platform services. The stand-in answers every look-up with one platform
 * holding one service at http://localhost:8080/&lt;platform&gt; and records the look-up in the log.
 */
public class RegistryClient {

	private static final Logger LOGGER = Logger.getLogger(RegistryClient.class.getName());

	private static final RegistryClient INSTANCE = new RegistryClient();

	private volatile String compassUrl = "";

	private RegistryClient() {
	}

	public static RegistryClient getInstance() {
		return INSTANCE;
	}

	/** A null URL is stored as "". */
	public void setCompassUrl(String compassUrl) {
		this.compassUrl = compassUrl != null ? compassUrl : "";
	}

	/** Never null. */
	public String getCompassUrl() {
		return compassUrl;
	}

	public PlatformsResponse getServicesByPlatformNoAuth(String tenant, String platformName) {
		String url = "http://localhost:8080/" + platformName;
		LOGGER.info("registry look-up of platform " + platformName + " for tenant " + tenant + ": " + url);
		ServiceDTO service = new ServiceDTO(url);
		PlatformDTO platform = new PlatformDTO(List.of(service));
		return new PlatformsResponse(List.of(platform));
	}
}
