// Stand-in for the host platform's federated-search fetch parameters; the real one cannot be had.
package com.lanvebex.federated_search.fetch_utils;

import java.util.List;
import java.util.Set;

/**
 * What a fetch asks for: a label, the resource ids, the predicates to return and the tenant.
 */
public class FetchQueryParam {

	private String label;
	private Set<String> resourceID;
	private List<String> selectPredicate;
	private String tenant;

	public FetchQueryParam() {
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setResourceID(Set<String> resourceID) {
		this.resourceID = resourceID;
	}

	public void setSelectPredicate(List<String> selectPredicate) {
		this.selectPredicate = selectPredicate;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public Set<String> getResourceID() {
		return resourceID;
	}

	public List<String> getSelectPredicate() {
		return selectPredicate;
	}
}
