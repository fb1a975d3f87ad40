/*
 * A face photo paired with its per-frame head placements; both references are final.
 */
package com.belvivia.videogenerationservice.model;

import android.graphics.Bitmap;

public class Head {

	public final Bitmap photo;
	public final HeadFrame[] frames;

	public Head(Bitmap photo, HeadFrame[] frames) {
		this.photo = photo;
		this.frames = frames;
    }
}
