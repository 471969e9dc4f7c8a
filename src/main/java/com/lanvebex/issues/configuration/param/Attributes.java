/*
 * Declares an empty class, so it holds no members or state.
 */
package com.lanvebex.issues.configuration.param;

public class Attributes {
}
