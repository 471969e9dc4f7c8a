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

	/** This server's service and domain (the tenant its contexts answer). */
	private static final String SERVICE = "3DSpace", DOMAIN = "OnPremise";
	private static final i3DXDomainRegistryManager INSTANCE = new i3DXDomainRegistryManager();

	private i3DXDomainRegistryManager() {
	}

	public static i3DXDomainRegistryManager getInstance() {
		return INSTANCE;
	}

	/**
	 * One entry per registry group, mapped to the URIs it covers; never null. Each id of the store
	 * is served by this server's domain and service under the object's type/name/revision path;
	 * other ids are left out.
	 */
	public Map<i3DXDomainRegistryItem, List<String>> getDomainRegistryItemsFromURIs(String[] uris) throws Exception {
		Map<i3DXDomainRegistryItem, List<String>> items = new LinkedHashMap<>();
		for (String uri : uris) {
			Store.Obj obj = Store.get().object(uri);
			if (obj != null)
				items.computeIfAbsent(new i3DXDomainRegistryItem(SERVICE, DOMAIN, obj.type + "/" + obj.name + "/" + obj.revision),
						item -> new ArrayList<>()).add(uri);
		}
		return items;
	}
}
