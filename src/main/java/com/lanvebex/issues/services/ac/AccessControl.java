/*
 * Declares a public class with no fields or methods of its own.
 */
package com.lanvebex.issues.services.ac;

public class AccessControl {

}
