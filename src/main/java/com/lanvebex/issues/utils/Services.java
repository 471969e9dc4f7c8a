/*
 * Looks up service URLs for one tenant through the shared RegistryClient instance. The constructor
 * sets the tenant, falling back to "OnPremise" when the context has none. It then asks the
 * registry for the 3DSpace URL and stores that on the client as its compass URL. The notifications
 * and dashboard getters skip their lookup while that compass URL is empty. Each getter takes the
 * URL of the first service of the first platform returned, logs any failure and otherwise returns
 * an empty string.
 */
package com.lanvebex.issues.utils;

import com.lanvebex.registry.client.PlatformDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.ServiceDTO;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class exposes different apis to retrive services urls.
 */
public class Services {

	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.utils");

	private String tenant = "";
	private RegistryClient registryClient = null;

	/**
	 * Constructor. from context
	 * 
	 * @param context user context
	 * @throws MatrixException If operation fails
	 */
	public Services(Context context) throws MatrixException {
		tenant = context.getTenant();
		if (tenant == null || tenant.isEmpty()) {
			tenant = "OnPremise";
		}
		// Must be assigned before the next line runs, because getMyAppsURL returns an empty string
		// while this field is null.
		registryClient = RegistryClient.getInstance();
		registryClient.setCompassUrl(getMyAppsURL(context));
	}

	/**
	 * return the url of 3DSpace platform registered in myapps
	 * 
	 * @param context user context
	 * @throws MatrixException If operation fails
	 */
	public String getMyAppsURL(Context context) throws MatrixException {
		String url = "";
		if (registryClient != null) {
			try {
				// An empty platform or service list throws IndexOutOfBoundsException, which the
				// catch below logs, leaving the result empty.
				PlatformDTO platform = (PlatformDTO) registryClient.getServicesByPlatformNoAuth(tenant, "3DSpace")
						.getPlatforms().get(0);
				url = ((ServiceDTO) platform.getServices().get(0)).getUrl();
			} catch (Exception e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return url;
	}

	/**
	 * Return the 3dnotification url
	 */
	public String get3DNotificationsURL() {
		String url = "";
		if (registryClient != null && !registryClient.getCompassUrl().isEmpty()) {
			try {
				PlatformDTO platform = (PlatformDTO) registryClient
						.getServicesByPlatformNoAuth(tenant, "3dnotifications").getPlatforms().get(0);
				url = ((ServiceDTO) platform.getServices().get(0)).getUrl();
			} catch (Exception e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}

			if (!url.isEmpty()) {
				// Removes every occurrence of "enovia", not only a trailing one, before the notify
				// path is added; this is skipped after a failed lookup so an empty result stays
				// empty.
				url = url.replace("enovia", "");
				url += "/api/notify";
			}
		}
		return url;
	}

	/**
	 * Return the 3DDashboard url
	 */
	public String get3DDashboardURL() {
		String url = "";
		if (registryClient != null && !registryClient.getCompassUrl().isEmpty()) {
			try {
				PlatformDTO platform = (PlatformDTO) registryClient.getServicesByPlatformNoAuth(tenant, "3DDashboard")
						.getPlatforms().get(0);
				url = ((ServiceDTO) platform.getServices().get(0)).getUrl();
			} catch (Exception e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return url;
	}

}
