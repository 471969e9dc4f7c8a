// Stand-in for the host platform's property-service attribute element (abstract class); the real one cannot be had.
package com.lanvebex.properties.itf;

/**
 * One attribute handed to attribute read checks. The project uses it only as a type argument.
 */
public abstract class AttributeElementAbstract {
}
