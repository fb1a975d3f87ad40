/*
 * Encodes an 80-frame video in dark grey (40) on VideoGenerationService, with offsets, a scale
 * ratio and two names. It checks where the face lands on frame 0 and that the names change pixels
 * on exactly frames 38 through 71.
 */
package com.belvivia.videogenerationservice.valentine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;

import com.belvivia.videogenerationservice.Client;
import com.belvivia.videogenerationservice.Fixtures;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoGenerationServiceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void drawsTheFaceAndTheNamesOnFrames38To71() throws Exception {
		Fixtures.assumeFfmpeg();
		// A 480x270 video in grey 40, so changedInNamesRows can count any pixel that differs from
		// that grey.
		String video = Fixtures.video(dir.newFile("in.mp4"), 480, 270, 80, 40);
		Bundle bundle = Fixtures.request(dir.getRoot(), video, 1, "<video width=\"480\" height=\"270\" totalFrames=\"80\">"
				+ "<Head name=\"Head1\" frames=\"1\"><Frame frameNo=\"0\" x=\"100\" y=\"40\" scale=\"0.4\" rot=\"0\"/></Head>"
				+ "</video>");
		bundle.putFloat("xOffset", 20);
		bundle.putFloat("yOffset", 10);
		bundle.putFloat("elvesScaleRatio", 0.5f);
		bundle.putString("hisName", "Al");
		bundle.putString("herName", "Jo");

		List<int[]> frames = Fixtures.frames(Fixtures.assertEncoded(Client.encode(VideoGenerationService.class, bundle),
				new File(dir.getRoot(), "out")));

		assertEquals(80, frames.size());
		// the head lands at (100 * 0.5 + 20 * 0.5, 40 * 0.5 + 10)
		assertTrue(Fixtures.near(Color.GREEN, frames.get(0)[20 * 480 + 60]));
		// Checking frames 37 and 72 as well as 38 and 71 fixes both edges of the range: none
		// changed just outside it, and over 200 pixels changed at each end inside it.
		assertEquals(0, changedInNamesRows(frames.get(37)));
		assertTrue(changedInNamesRows(frames.get(38)) > 200);
		assertTrue(changedInNamesRows(frames.get(71)) > 200);
		assertEquals(0, changedInNamesRows(frames.get(72)));
	}

	/** Pixels off the input's grey in the rows around the names' baseline, 100 px above the bottom. */
	private static int changedInNamesRows(int[] frame) {
		int changed = 0;
		// Rows 120 to 179, which is 60 rows of 480 pixels, or 28800 pixels. Any pixel with a
		// channel 40 or more away from grey 40 counts as changed.
		for (int i = 120 * 480; i < 180 * 480; i++) {
			changed += Fixtures.near(Color.rgb(40, 40, 40), frame[i]) ? 0 : 1;
		}
		return changed;
	}
}
