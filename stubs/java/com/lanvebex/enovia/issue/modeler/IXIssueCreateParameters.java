// Stand-in for the host platform's issue creation parameters (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.modeler;

/**
 * What an issue is created with. Values are raw request strings and may be null.
 */
public interface IXIssueCreateParameters {

	void setType(String type);

	/** An organization name. */
	void setReportingOrganization(String organization);

	/** An organization name. */
	void setResponsibleOrganization(String organization);
}
