/*
 * Empty public class with a no-argument constructor and no state.
 */
package com.lanvebex.issues.notifications;

public class Data {

	public Data() {
	}
}
