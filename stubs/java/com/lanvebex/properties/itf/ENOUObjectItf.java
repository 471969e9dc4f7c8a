// Stand-in for the host platform's property-service object handle (interface); the real one cannot be had.
package com.lanvebex.properties.itf;

/**
 * An object handed to attribute read checks. The project uses it only as a parameter type.
 */
public interface ENOUObjectItf {
}
