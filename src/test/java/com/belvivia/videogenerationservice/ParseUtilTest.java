/*
 * Checks ParseUtil.parse on head data drawn at 640x480 and fitted to a 320x240 video of 10 frames.
 * headData and onlyFrame are public and static so that the valentine ParseUtilTest can reuse the
 * same input and frame checks.
 */
package com.belvivia.videogenerationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvivia.videogenerationservice.model.HeadFrame;
import com.belvivia.videogenerationservice.model.VideoInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseUtilTest {

	/** Head data drawn at 640x480 with XML frames numbered from 4, two XML frames a video frame. */
	public static String headData(String root) {
		// The root element's name is a parameter because the valentine parser test passes "video"
		// in lower case.
		return "<" + root + " width=\"640\" height=\"480\" framesNumberOffset=\"4\" totalFrames=\"20\">"
				+ "<Head name=\"Head1\" frames=\"2\">"
				+ "<Frame frameNo=\"8\" x=\"100\" y=\"200\" scale=\"0.5\" rot=\"15\"/>"
				+ "<Frame frameNo=\"30\" x=\"1\" y=\"1\" scale=\"1\" rot=\"0\"/>"
				+ "</Head>"
				+ "<Head name=\"Head2\" frames=\"0\"><Frame frameNo=\"8\" x=\"1\" y=\"1\" scale=\"1\" rot=\"0\"/></Head>"
				+ "</" + root + ">";
	}

	/** Only frame (8 - 4) / 2 = 2 is kept: frame (30 - 4) / 2 = 13 lies past a 10-frame video. */
	public static HeadFrame onlyFrame(HeadFrame[] frames) {
		// For a 10-frame video the array is expected to hold 11 slots, one per frame index, with
		// null wherever the head has no data.
		assertEquals(11, frames.length);
		for (int i = 0; i < frames.length; i++) {
			if (i != 2) {
				assertNull(frames[i]);
			}
		}
		assertEquals(2, frames[2].frameNumber);
		assertEquals(15f, frames[2].rotation, 0f);
		return frames[2];
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void scalesToTheVideoAndKeepsTheFramesItHas() throws Exception {
		File xml = dir.newFile();
		Files.writeString(xml.toPath(), headData("Video"));

		// The video is half the data's size, so positions halve: x 100 becomes 50 and y 200
		// becomes 100. The XML scale of 0.5 is expected to come out as 0.55.
		VideoInfo info = ParseUtil.parse(xml.getPath(), 320, 240, 10);

		// frameOffset comes from framesNumberOffset, and framesCount from totalFrames (20), not
		// from the 10 frames passed in.
		assertEquals(4, info.frameOffset);
		assertEquals(20, info.framesCount);
		HeadFrame frame = onlyFrame(info.headFrames[0]);
		assertEquals(50f, frame.x, 1e-4f);
		assertEquals(100f, frame.y, 1e-4f);
		assertEquals(0.55f, frame.scale, 1e-4f);
		// a head with frames="0" is left out
		assertNull(info.headFrames[1]);
		// the next file, without framesNumberOffset, counts from 0 again
		Files.writeString(xml.toPath(), "<Video/>");
		assertEquals(0, ParseUtil.parse(xml.getPath(), 320, 240, 10).frameOffset);
	}
}
