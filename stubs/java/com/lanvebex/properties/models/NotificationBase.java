// Stand-in for the host platform's property-service notification (the answer of a read check); the real one cannot be had.
package com.lanvebex.properties.models;

/**
 * The answer of an attribute read check. The project uses it only as a return type.
 */
public class NotificationBase {
}
