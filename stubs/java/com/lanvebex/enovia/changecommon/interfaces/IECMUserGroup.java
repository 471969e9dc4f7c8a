// Stand-in for the host platform's user group attached to an issue (interface); the real one cannot be had.
package com.lanvebex.enovia.changecommon.interfaces;

/**
 * A user group (a Group Proxy object) attached to an issue.
 */
public interface IECMUserGroup {

	/** Physical id of the group. */
	String getPid();

	/** attribute[Title] of the group. */
	String getTitle();

	/** attribute[Group URI] of the group. */
	String getUri();
}
