// Stand-in for the host platform's user group attached to an issue: a Group Proxy of the Store.
package com.lanvebex.enovia.issue.modeler;

import com.lanvebex.enovia.changecommon.interfaces.IECMUserGroup;

import matrix.db.Store;

class UserGroup implements IECMUserGroup {
	private final Store.Obj group;

	UserGroup(Store.Obj group) {
		this.group = group;
	}

	public String getPid() {
		return group.id;
	}

	public String getTitle() {
		return group.attributes.getOrDefault("Title", "");
	}

	public String getUri() {
		return group.attributes.getOrDefault("GroupURI", "");
	}
}
