// Stand-in for the host platform's pointer-builder factory (free name; interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

/**
 * Gives fresh pointer builders.
 */
public interface IXIssuePointerFactory {

	IXAffectedItemBuilder createAffectedItemBuilder() throws Exception;

	IXContextItemBuilder createContextItemBuilder() throws Exception;

	IXResolvedByBuilder createResolvedByBuilder() throws Exception;

	IXResolutionBuilder createResolutionBuilder() throws Exception;
}
