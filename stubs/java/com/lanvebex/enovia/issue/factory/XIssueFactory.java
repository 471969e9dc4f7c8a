// Stand-in for the host platform's issue modeler factory; the real one cannot be had.
package com.lanvebex.enovia.issue.factory;

import com.lanvebex.enovia.issue.issuepointer.IXIssuePointerFactory;
import com.lanvebex.enovia.issue.issuepointer.IssuePointers;
import com.lanvebex.enovia.issue.service.IXIssueServices;
import com.lanvebex.enovia.issue.service.IssueServices;

/**
 * Entry point of the issue modeler.
 */
public class XIssueFactory {

	public static IXIssueServices createIssueFactory() throws Exception {
		return new IssueServices();
	}

	public static IXIssuePointerFactory createIssuePointerFactory() throws Exception {
		return new IssuePointers();
	}
}
