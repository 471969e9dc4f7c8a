// Stand-in for the host platform's domain registry manager; the real one cannot be had.
package com.lanvebex.i3dxdomain.registry;

import java.util.List;
import java.util.Map;

/**
 * Maps resource URIs to the (service, domain, relative path) groups that serve them.
 */
public class i3DXDomainRegistryManager {

	private static final i3DXDomainRegistryManager INSTANCE = new i3DXDomainRegistryManager();

	private i3DXDomainRegistryManager() {
	}

	public static i3DXDomainRegistryManager getInstance() {
		return INSTANCE;
	}

	/** One entry per registry group, mapped to the URIs it covers; never null. */
	public Map<i3DXDomainRegistryItem, List<String>> getDomainRegistryItemsFromURIs(String[] uris) throws Exception {
		throw new UnsupportedOperationException("stand-in for the domain registry look-up: not available yet");
	}
}
