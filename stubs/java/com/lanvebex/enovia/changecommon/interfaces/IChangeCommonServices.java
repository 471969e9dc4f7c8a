// Stand-in for the host platform's change-common settings service (interface); the real one cannot be had.
package com.lanvebex.enovia.changecommon.interfaces;

import matrix.db.Context;

/**
 * Host settings about issues.
 */
public interface IChangeCommonServices {

	/** The approval process setting, echoed as "ApprovalProcess"; never null. */
	String getIssueApprovalEnablement(Context context) throws Exception;

	/** Whether issues may be created through the generic "new" command. */
	boolean getIssueGenericNewEnablement(Context context) throws Exception;

	/** Whether issues may be created from a template. */
	boolean getIssueNewTemplateEnablement(Context context) throws Exception;
}
