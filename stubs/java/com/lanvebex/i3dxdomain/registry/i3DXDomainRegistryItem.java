// Stand-in for the host platform's domain registry entry (service, domain, relative path); the real one cannot be had.
package com.lanvebex.i3dxdomain.registry;

import java.util.Objects;

/**
 * A (service, domain, relative path) group of the domain registry. Used as a map key.
 */
public class i3DXDomainRegistryItem {

	private final String service;
	private final String domain;
	private final String relativePath;

	public i3DXDomainRegistryItem(String service, String domain, String relativePath) {
		this.service = service;
		this.domain = domain;
		this.relativePath = relativePath;
	}

	public String getService() {
		return service;
	}

	public String getDomain() {
		return domain;
	}

	public String getRelativePath() {
		return relativePath;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof i3DXDomainRegistryItem)) {
			return false;
		}
		i3DXDomainRegistryItem item = (i3DXDomainRegistryItem) other;
		return Objects.equals(service, item.service) && Objects.equals(domain, item.domain)
				&& Objects.equals(relativePath, item.relativePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(service, domain, relativePath);
	}
}
