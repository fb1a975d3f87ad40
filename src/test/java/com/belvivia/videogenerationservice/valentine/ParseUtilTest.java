/*
 * Runs the valentine parser on the shared head data. It checks that the x and y offsets and the
 * scale ratio are applied on top of the plain fit from 640x480 to 320x240.
 */
package com.belvivia.videogenerationservice.valentine;

import static org.junit.Assert.assertEquals;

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

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void appliesOffsetsAndScaleRatio() throws Exception {
		File xml = dir.newFile();
		// The root is "video" in lower case here, unlike the plain parser's "Video".
		Files.writeString(xml.toPath(), com.belvivia.videogenerationservice.ParseUtilTest.headData("video"));

		// The arguments after the frame count are xOffset 10, yOffset 20 and scale ratio 0.5.
		VideoInfo info = ParseUtil.parse(xml.getPath(), 320, 240, 10, 10f, 20f, 0.5f);

		assertEquals(4, info.frameOffset);
		HeadFrame frame = com.belvivia.videogenerationservice.ParseUtilTest.onlyFrame(info.headFrames[0]);
		// x: 100 * 0.5 (coef) * 0.5 (ratio) + 10 * 0.5; y: 200 * 0.5 * 0.5 + 20
		assertEquals(30f, frame.x, 1e-4f);
		assertEquals(70f, frame.y, 1e-4f);
		// This is the plain parser's expected 0.55 times the ratio of 0.5.
		assertEquals(0.275f, frame.scale, 1e-4f);
		// the next file, without framesNumberOffset, counts from 0 again
		Files.writeString(xml.toPath(), "<video/>");
		assertEquals(0, ParseUtil.parse(xml.getPath(), 320, 240, 10, 0f, 0f, 1f).frameOffset);
	}
}
