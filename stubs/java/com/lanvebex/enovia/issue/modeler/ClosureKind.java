// Stand-in for the host platform's issue closure kind: Resolved or Cancelled, with the attributes
// to set when the issue is closed.
package com.lanvebex.enovia.issue.modeler;

import java.util.List;

import matrix.db.AttributeList;

public class ClosureKind implements IXIssueClosureKind {
	static final String RESOLVED = "Resolved", CANCELLED = "Cancelled";
	static final List<String> KINDS = List.of(RESOLVED, CANCELLED);
	private final String name;
	AttributeList attributes;

	/** The kind of that name; "" is the default, Resolved. */
	public ClosureKind(String name) throws IllegalArgumentException {
		if (!name.isEmpty() && !KINDS.contains(name))
			throw new IllegalArgumentException("Unknown closure kind '" + name + "', expected one of " + KINDS);
		this.name = name.isEmpty() ? RESOLVED : name;
	}

	public String getInterfaceName() {
		return name;
	}

	public void setAttributes(AttributeList attributes) {
		this.attributes = attributes;
	}
}
