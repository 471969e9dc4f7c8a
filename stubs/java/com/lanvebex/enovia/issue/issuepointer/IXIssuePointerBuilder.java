// Stand-in for the host platform's common pointer-builder supertype (free name; interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

/**
 * A builder describing one pointer to add to an issue (affected item, context, resolved-by or
 * resolution).
 */
public interface IXIssuePointerBuilder {
}
