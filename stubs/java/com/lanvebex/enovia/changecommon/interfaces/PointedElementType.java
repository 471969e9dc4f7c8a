// Stand-in for the host platform's kind of pointed element (free name; the project uses only its toString()); the real one cannot be had.
package com.lanvebex.enovia.changecommon.interfaces;

/**
 * Where a pointed element lives: in the local database or elsewhere.
 */
public enum PointedElementType {
	LEGACY_3DSPACE,
	EXTERNAL
}
