/*
 * Runs SampleService end to end on tiny generated videos and checks pixels of the decoded result.
 * Each test writes its input into the temporary folder through Fixtures, sends it through Client
 * and either decodes the output frames or checks the failure reply. The tests pin down three
 * behaviours: which mask file decides whether a face is drawn on a frame, how faces are handed out
 * to heads, and that a failed job leaves the output folder empty.
 */
package com.belvivia.videogenerationservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.belvivia.videogenerationservice.valentine.VideoGenerationService;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodeTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Builds one Head element with `frames` Frame children at the same position, numbered 0, 2, 4
	 * and so on. With no framesNumberOffset and two XML frames per video frame, Frame i lands on
	 * video frame i; for example, frames=3 gives frameNo 0, 2 and 4 for video frames 0, 1 and 2.
	 */
	private String head(int number, int x, float scale, int frames) {
		StringBuilder head = new StringBuilder("<Head name=\"Head" + number + "\" frames=\"" + frames + "\">");
		for (int i = 0; i < frames; i++) {
			head.append("<Frame frameNo=\"" + 2 * i + "\" x=\"" + x + "\" y=\"60\" scale=\"" + scale + "\" rot=\"0\"/>");
		}
		return head + "</Head>";
	}

	/**
	 * The input is a 160x120 video of 6 frames in grey 128. assertEncoded must pass before the
	 * result file is decoded into RGB rows.
	 */
	private List<int[]> encode(int facesCount, String heads) throws Exception {
		String video = Fixtures.video(dir.newFile("in.mp4"), 160, 120, 6, 128);
		Bundle bundle = Fixtures.request(dir.getRoot(), video, facesCount,
				"<Video width=\"160\" height=\"120\" totalFrames=\"6\">" + heads + "</Video>");
		return Fixtures.frames(Fixtures.assertEncoded(Client.encode(SampleService.class, bundle),
				new File(dir.getRoot(), "out")));
	}

	@Test
	public void maskOfFrameNIsMask2nElse2nMinus1ElseTheLastOneStays() throws Exception {
		Fixtures.assumeFfmpeg();
		// Request only writes masks/0000.png, which is opaque. These two files add a transparent
		// mask at 0003 and an opaque one at 0008, so the expected pattern depends only on which
		// file each frame picks.
		Fixtures.png(new File(dir.getRoot(), "masks/0003.png"), 16, 12, Color.TRANSPARENT);
		Fixtures.png(new File(dir.getRoot(), "masks/0008.png"), 16, 12, Color.WHITE);

		List<int[]> frames = encode(1, head(1, 80, 0.5f, 6));

		boolean[] faceShown = new boolean[5];
		for (int i = 0; i < faceShown.length; i++) {
			// Index is row * 160 + column: row 50 at column 80, the head's x, where face1 is drawn
			// green.
			faceShown[i] = Fixtures.near(Color.GREEN, frames.get(i)[50 * 160 + 80]);
		}
		// masks 0000 (frame 0), 0000 stays (1), 0003 hides (2), 0003 stays (3), 0008 (4)
		assertArrayEquals(new boolean[] {true, true, false, false, true}, faceShown);
	}

	@Test
	public void facesCycleOverTheHeads() throws Exception {
		Fixtures.assumeFfmpeg();

		// Two faces and three heads, one frame each, at x 30, 80 and 130. The test expects face1,
		// then face2, then face1 again.
		int[] frame = encode(2, head(1, 30, 0.25f, 1) + head(2, 80, 0.25f, 1) + head(3, 130, 0.25f, 1)).get(0);

		assertTrue(Fixtures.near(Color.GREEN, frame[55 * 160 + 30]));
		assertTrue(Fixtures.near(Color.WHITE, frame[55 * 160 + 80]));
		assertTrue(Fixtures.near(Color.GREEN, frame[55 * 160 + 130]));
	}

	@Test
	public void failureRepliesThreeAndLeavesNoFile() throws Exception {
		Fixtures.assumeFfmpeg();
		File out = new File(dir.getRoot(), "out");
		// The video path does not exist, so the job must fail before any output is written.
		Bundle missingVideo = Fixtures.request(dir.getRoot(), dir.getRoot() + "/none.mp4", 1, "<Video/>");
		assertFailed(Client.encode(SampleService.class, missingVideo), out);
		missingVideo.putString("hisName", "Al");
		missingVideo.putString("herName", "Jo");
		// The same failing Bundle, plus the two name keys, is expected to fail in the same way on
		// VideoGenerationService.
		assertFailed(Client.encode(VideoGenerationService.class, missingVideo), out);

		// This file is created before request() writes the PNGs, so the masks folder holds a
		// non-PNG file next to 0000.png while the video is valid.
		new File(dir.getRoot(), "masks/notes.txt").createNewFile();
		Bundle badMasks = Fixtures.request(dir.getRoot(),
				Fixtures.video(dir.newFile("in.mp4"), 160, 120, 2, 128), 1, "<Video totalFrames=\"2\"/>");
		assertFailed(Client.encode(SampleService.class, badMasks), out);
	}

	/**
	 * Exactly one reply, with what 3, means no progress reply came first. out.list() needs the
	 * folder, which request() creates.
	 */
	private void assertFailed(List<Message> replies, File out) {
		assertEquals(1, replies.size());
		assertEquals(3, replies.get(0).what);
		assertEquals(0, out.list().length);
	}
}
