/*
 * Declares History, an empty public class with no members.
 */
package com.lanvebex.issues.utils;

public class History {

}
