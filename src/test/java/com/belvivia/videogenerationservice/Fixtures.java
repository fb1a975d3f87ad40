package com.belvivia.videogenerationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Assume;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Input made by the tests (a grey video, solid PNGs) and the output read back. */
public final class Fixtures {

	/** javacv 0.10's FFmpeg natives exist for Linux x86-64 only: elsewhere the test is skipped. */
	public static void assumeFfmpeg() {
		Assume.assumeTrue("no FFmpeg natives for " + Loader.getPlatform(),
				"linux-x86_64".equals(Loader.getPlatform()));
	}

	public static String video(File file, int width, int height, int frames, int grey) throws Exception {
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setFrameRate(25);
		recorder.start();
		opencv_core.IplImage image = opencv_core.IplImage.create(width, height, opencv_core.IPL_DEPTH_8U, 3);
		opencv_core.cvSet(image, opencv_core.cvScalarAll(grey));
		for (int i = 0; i < frames; i++) {
			recorder.record(image);
		}
		recorder.stop();
		return file.getPath();
	}

	public static void png(File file, int width, int height, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** What 0's Bundle: face1 green, face2 white, an opaque mask 0000 and the given head data. */
	public static Bundle request(File dir, String video, int facesCount, String xml) throws Exception {
		png(new File(dir, "faces/face1.png"), 60, 80, Color.GREEN);
		png(new File(dir, "faces/face2.png"), 60, 80, Color.WHITE);
		png(new File(dir, "masks/0000.png"), 16, 12, Color.WHITE);
		new File(dir, "out").mkdir();
		File data = new File(dir, "heads.xml");
		Files.writeString(data.toPath(), xml);
		Bundle bundle = new Bundle();
		bundle.putInt("facesCount", facesCount);
		bundle.putString("facesFolder", dir + "/faces");
		bundle.putString("frameMasksFolder", dir + "/masks");
		bundle.putString("videoPath", video);
		bundle.putString("xmlDataPath", data.getPath());
		bundle.putString("outputFolder", dir + "/out");
		return bundle;
	}

	/** Each frame that has an image, as RGB ints, row by row. */
	public static List<int[]> frames(String path) throws Exception {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
		grabber.start();
		List<int[]> frames = new ArrayList<>();
		Frame frame;
		while ((frame = grabber.grabFrame()) != null) {
			if (frame.image == null) {
				continue;
			}
			int width = frame.image.width(), step = frame.image.widthStep();
			ByteBuffer bgr = frame.image.getByteBuffer();
			int[] rgb = new int[width * frame.image.height()];
			for (int i = 0; i < rgb.length; i++) {
				int at = i / width * step + i % width * 3;
				rgb[i] = Color.rgb(bgr.get(at + 2) & 0xff, bgr.get(at + 1) & 0xff, bgr.get(at) & 0xff);
			}
			frames.add(rgb);
		}
		grabber.stop();
		return frames;
	}

	/** Whether each channel lies within 40 of the expected colour's. */
	public static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	/**
	 * Checks a finished job's replies: progress fractions rising from 0, then what 2 with the url of
	 * an mp4 in the output folder, for which a media scan was broadcast. Returns that url.
	 */
	public static String assertEncoded(List<Message> replies, File outputFolder) {
		assertEquals(0f, replies.get(0).getData().getFloat("progress"), 0f);
		for (int i = 1; i < replies.size() - 1; i++) {
			assertEquals(1, replies.get(i).what);
			float progress = replies.get(i).getData().getFloat("progress");
			assertTrue(progress > replies.get(i - 1).getData().getFloat("progress") && progress < 1);
		}
		Message last = replies.get(replies.size() - 1);
		assertEquals(2, last.what);
		File url = new File(last.getData().getString("url"));
		assertEquals(outputFolder, url.getParentFile());
		assertTrue(url.getName().endsWith(".mp4") && url.length() > 0);
		List<Intent> broadcasts = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication())
				.getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(url), scan.getData());
		return url.getPath();
	}
}
