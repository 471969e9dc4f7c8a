// Stand-in for the host platform's pointer-path element (interface); the real one cannot be had.
package com.lanvebex.enovia.changecommon.interfaces;

/**
 * One element of a pointer path: an object or a relationship.
 */
public interface IResourceHandler {

	/** Physical id of the pointed element, never empty. */
	String getURI();

	PointedElementType getPointedElementType() throws Exception;

	/** The object type given to the builder. */
	String getType() throws Exception;

	String getEnvironment() throws Exception;

	String getService() throws Exception;
}
