// Stand-in for the host platform's domain registry manager, mapping the ids of the in-memory Store to this server.
package com.lanvebex.i3dxdomain.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Store;

/**
 * Maps resource URIs to the (service, domain, relative path) groups that serve them.
 */
public class i3DXDomainRegistryManager {

	/** This server's one group: its service, domain (the tenant its contexts answer) and the service's path. */
	private static final i3DXDomainRegistryItem GROUP = new i3DXDomainRegistryItem("3DSpace", "OnPremise", "/");
	private static final i3DXDomainRegistryManager INSTANCE = new i3DXDomainRegistryManager();

	private i3DXDomainRegistryManager() {
	}

	public static i3DXDomainRegistryManager getInstance() {
		return INSTANCE;
	}

	/**
	 * One entry per registry group, mapped to the URIs it covers; never null. Every id of the store
	 * falls in this server's one group; other ids are left out.
	 */
	public Map<i3DXDomainRegistryItem, List<String>> getDomainRegistryItemsFromURIs(String[] uris) throws Exception {
		Map<i3DXDomainRegistryItem, List<String>> items = new LinkedHashMap<>();
		for (String uri : uris) {
			Store.Obj obj = Store.get().object(uri);
			if (obj != null)
				items.computeIfAbsent(GROUP, item -> new ArrayList<>()).add(uri);
		}
		return items;
	}
}
