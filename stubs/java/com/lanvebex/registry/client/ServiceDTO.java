// Stand-in for the host platform's service registry entry (one service of a platform); the real one cannot be had.
package com.lanvebex.registry.client;

/**
 * One service of a platform, with its URL.
 */
public class ServiceDTO {

	private final String url;

	ServiceDTO(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
