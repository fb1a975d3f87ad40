/*
 * Encodes a 50-frame grey video with a single head frame. It checks that the output keeps every
 * frame and that face1's green shows only on the frame the head data names.
 */
package com.belvivia.videogenerationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleServiceTest {

	/**
	 * The input video's grey level of 128, as RGB.
	 */
	static final int GREY = Color.rgb(128, 128, 128);

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void drawsTheFaceWhereTheHeadDataPlacesIt() throws Exception {
		Fixtures.assumeFfmpeg();
		String video = Fixtures.video(dir.newFile("in.mp4"), 320, 240, 50, 128);
		// frameNo 20, with no offset, maps to video frame 20 / 2 = 10. Frame 0 has no head data,
		// so it should stay grey.
		Bundle bundle = Fixtures.request(dir.getRoot(), video, 1, "<Video width=\"320\" height=\"240\" totalFrames=\"50\">"
				+ "<Head name=\"Head1\" frames=\"1\"><Frame frameNo=\"20\" x=\"160\" y=\"150\" scale=\"0.5\" rot=\"0\"/></Head>"
				+ "</Video>");

		String url = Fixtures.assertEncoded(Client.encode(SampleService.class, bundle), new File(dir.getRoot(), "out"));

		List<int[]> frames = Fixtures.frames(url);
		assertEquals(50, frames.size());
		// Index of row 120, column 160, the centre of the 320x240 frame, which is covered by the
		// face placed at (160, 150).
		int center = 120 * 320 + 160;
		assertTrue(Fixtures.near(GREY, frames.get(0)[center]));
		assertTrue(Fixtures.near(Color.GREEN, frames.get(10)[center]));
	}
}
