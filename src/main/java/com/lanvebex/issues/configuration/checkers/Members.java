/*
 * Declares an empty class, so it holds no checkers or state.
 */
package com.lanvebex.issues.configuration.checkers;

public class Members {
}
