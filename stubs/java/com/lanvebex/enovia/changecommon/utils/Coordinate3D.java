// Stand-in for the host platform's 3D coordinate (balloon positions); the real one cannot be had.
package com.lanvebex.enovia.changecommon.utils;

/**
 * A point in 3D space.
 */
public class Coordinate3D {

	public double xPos;
	public double yPos;
	public double zPos;

	public Coordinate3D(double xPos, double yPos, double zPos) {
		this.xPos = xPos;
		this.yPos = yPos;
		this.zPos = zPos;
	}
}
