// Stand-in for the host platform's service registry answer (free name; the project reads only getPlatforms()); the real one cannot be had.
package com.lanvebex.registry.client;

import java.util.List;

/**
 * The answer of a registry look-up: the platforms found.
 */
public class PlatformsResponse {

	private final List<PlatformDTO> platforms;

	PlatformsResponse(List<PlatformDTO> platforms) {
		this.platforms = platforms;
	}

	public List<PlatformDTO> getPlatforms() {
		return platforms;
	}
}
