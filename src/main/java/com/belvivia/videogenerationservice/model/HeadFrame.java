/*
 * Immutable head placement for one frame: frame number, position, scale and rotation in degrees,
 * the unit both Matrix.postRotate and cv2DRotationMatrix take.
 */
package com.belvivia.videogenerationservice.model;

public class HeadFrame {

	public final int frameNumber;
	public final float x;
	public final float y;
	public final float scale;
	public final float rotation;

	public HeadFrame(int frameNumber, float x, float y, float scale, float rotation) {
		this.frameNumber = frameNumber;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.rotation = rotation;
    }
}
