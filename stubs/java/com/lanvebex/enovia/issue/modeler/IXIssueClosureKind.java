// Stand-in for the host platform's issue closure kind (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.modeler;

import matrix.db.AttributeList;

/**
 * How an issue is closed (e.g. resolved or cancelled), with the attributes to set on closing.
 */
public interface IXIssueClosureKind {

	/** The kind's name, sent back by clients as completionType. */
	String getInterfaceName();

	void setAttributes(AttributeList attributes);
}
