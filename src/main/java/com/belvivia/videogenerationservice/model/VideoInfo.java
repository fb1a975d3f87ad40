/*
 * Mutable parsed video data: size, frame offset and count, and a head-frame array for each head
 * slot.
 */
package com.belvivia.videogenerationservice.model;

public class VideoInfo {

	public int width;
	public int height;
	public int frameOffset;
	public int framesCount;
	public HeadFrame [][] headFrames;
}
