// Stand-in for the host platform's service registry platform entry; the real one cannot be had.
package com.lanvebex.registry.client;

import java.util.List;

/**
 * One platform of the service registry, with its services.
 */
public class PlatformDTO {

	private final List<ServiceDTO> services;

	PlatformDTO(List<ServiceDTO> services) {
		this.services = services;
	}

	public List<ServiceDTO> getServices() {
		return services;
	}
}
