/*
 * Builds a new MPEG-4 video from a source video on a background thread. It pastes face photos onto
 * each frame, placed according to per-frame head tracking data parsed from XML. It can also cut
 * the faces with per-frame mask images before merging them into the frame. doInBackground opens
 * the grabber and reads the video size and frame count first, because loadHeads scales the XML
 * data with them. loadMaskList must fill the mask number list before encode calls loadMask. The
 * success flag is set only at the end of encode. onPostExecute uses it to pick the listener
 * callback, and the finally block uses it to decide whether to delete the output file.
 */
package com.belvivia.videogenerationservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;

import com.belvivia.videogenerationservice.model.Head;
import com.belvivia.videogenerationservice.model.HeadFrame;
import com.belvivia.videogenerationservice.model.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.xmlpull.v1.XmlPullParserException;

class EncodeTask extends AsyncTask<Object, Void, String> {

	/**
	 * Number of head slots; ParseUtil sizes its headFrames array with it, and loadHeads walks
	 * every slot.
	 */
	public static final int MAX_HEAD_COUNT = 5;
	private final String mFacesFolder;
	private final String mFrameMasksFolder;
	private final String mVideoPath;
	private final String mXmlDataPath;
	/**
	 * Total frames from the XML totalFrames attribute; with the offset below it caps how far
	 * encode advances frameNo.
	 */
	private int mXmlFramesCount;
	private int mXmlFrameOffset;
	private final IEncodeListener mListener;
	private final Context mContext;
	/**
	 * Written on the background thread and read in onPostExecute after the task completes; stays
	 * false on any exception.
	 */
	private boolean success;
	private Head[] mHeads;
	/**
	 * Current mask; it keeps the last one loaded when a frame has no mask file of its own.
	 */
	private Bitmap mMaskBitmap;
	/**
	 * Built once from the first mask's size, so every later mask is scaled as though it had that
	 * same size.
	 */
	private Matrix mMaskMatrix;
	private int mVideoHeight;
	private int mVideoWidth;
	private final int mFacesCount;
	private FrameGrabber mFrameGrabber;
	private FrameRecorder mRecorder;
	private int mFramesCount;
	/**
	 * Numbers parsed from the mask file names, filled by loadMaskList before encode starts.
	 */
	private ArrayList<Integer> mFrameMasksNums;
	private String mOutputFolder;
	private long mStartTime;

	public interface IEncodeListener {
		public void onEncodeFinished(String url);

		public void onEncodeFailed();

		public void onEncodeProgress(float progress);
	}

	public EncodeTask(IEncodeListener listener, Context context,
			String facesFolder, String frameMasksFolder, String videoPath,
			String xmlDataPath, int facesCount, String outputFolder) {
		mListener = listener;
		mContext = context;
		mFacesFolder = facesFolder;
		mVideoPath = videoPath;
		mFrameMasksFolder = frameMasksFolder;
		mXmlDataPath = xmlDataPath;
		mFacesCount = facesCount;
		mOutputFolder = outputFolder;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// When doInBackground returns null after an exception, success is false, so the failure
		// callback runs.
		if (success) {
			mListener.onEncodeFinished(result);
		} else {
			mListener.onEncodeFailed();
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		success = false;
		String resultPath = "";
		try {
			// The output file is created before encoding so its path is known; the finally block
			// deletes it again if encoding did not complete.
			File videoFile = File.createTempFile("EYS", ".mp4", new File(
					mOutputFolder));
			resultPath = videoFile.getPath();
			mStartTime = System.currentTimeMillis();

			mFrameGrabber = new FFmpegFrameGrabber(new File(mVideoPath));
			mFrameGrabber.start();
			mVideoWidth = mFrameGrabber.getImageWidth();
			mVideoHeight = mFrameGrabber.getImageHeight();
			mFramesCount = mFrameGrabber.getLengthInFrames();
			// Needs the width, height and frame count read just above, because ParseUtil scales
			// coordinates and sizes frame arrays with them.
			loadHeads();
			loadMaskList();

			encode(resultPath);
			Log.i("Encode time",
					"encode time:" + (System.currentTimeMillis() - mStartTime));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Either handle may still be null if the failure happened before it was created.
				if (mRecorder != null) {
					mRecorder.release();
				}
				if (mFrameGrabber != null) {
					mFrameGrabber.release();
				}
			} catch (Exception releaseError) {
				releaseError.printStackTrace();
			}
			return null;
		} finally {
			// Runs on both the success and failure paths, so a partial or empty output file never
			// remains after a failure.
			if (!success) {
				File file = new File(resultPath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		return resultPath;
	}

	void encode(String resultFile) throws Exception {

		// The recorder matches the source size and audio channel count, so audio frames can be
		// passed through unchanged.
		FrameRecorder recorder = new FFmpegFrameRecorder(resultFile,
				mVideoWidth, mVideoHeight, mFrameGrabber.getAudioChannels());
		mRecorder = recorder;
		recorder.setFrameRate(mFrameGrabber.getFrameRate());
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setVideoQuality(10.0);
		recorder.start();
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		// DST_IN keeps the face layer only where the mask has alpha, scaling the layer's alpha by
		// the mask's alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Matrix headMatrix = new Matrix();
		Matrix frameMatrix = new Matrix();

		// A 4-channel 8-bit buffer with the same byte size as the ARGB_8888 bitmaps, used to move
		// pixels between OpenCV and Android.
		opencv_core.IplImage cv32Image = opencv_core.IplImage.create(mVideoWidth,
				mVideoHeight, opencv_core.IPL_DEPTH_8U, 4);
		Bitmap faceBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight,
				Bitmap.Config.ARGB_8888);
		Bitmap frameBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight,
				Bitmap.Config.ARGB_8888);
		frameBitmap.setHasAlpha(false);

		Frame frame;
		Canvas faceCanvas = null, frameCanvas = null;
		int frameNo = 0;
		long time0 = System.currentTimeMillis();
		while ((frame = mFrameGrabber.grabFrame()) != null) {

			// Audio-only frames are written as-is and do not advance frameNo or progress.
			if (frame.image == null) {
				recorder.record(frame);
				continue;
			}

			// Reports a percentage every 10 video frames; for example, frame 50 of 200 gives 50 /
			// 2 = 25.
			if (mListener != null && frameNo % 10 == 0) {
				mListener.onEncodeProgress(frameNo / (mFramesCount / 100f));
			}
			loadMask(frameNo);
			// A null canvas means nothing has been drawn for this frame yet, so frames with no
			// head data skip both pixel conversions.
			faceCanvas = null;
			frameCanvas = null;
			
			// Walks the heads in reverse, so heads earlier in the array are drawn last and end up
			// on top.
			for (int i = mHeads.length - 1; i >= 0; i--) {
				Head head = mHeads[i];

				if (head == null || head.frames.length <= frameNo) {
					continue;
				}

				HeadFrame frameData = head.frames[frameNo];
				Bitmap headBitmap = head.photo;

				if (frameData != null) {
					if (frameCanvas == null) {
						frameCanvas = new Canvas(frameBitmap);

						// The frame pixels are converted to RGBA only once per frame, the first
						// time a head needs them.
						opencv_imgproc.cvCvtColor(frame.image, cv32Image,
								opencv_imgproc.CV_BGR2RGBA);
						frameBitmap.copyPixelsFromBuffer(cv32Image
								.getByteBuffer());
					}
					if (faceCanvas == null) {
						// Clears the previous frame's heads before drawing this frame's.
						faceBitmap.eraseColor(Color.TRANSPARENT);
						faceCanvas = new Canvas(faceBitmap);
					}
					headMatrix.reset();
					// The anchor is the horizontal centre, 70% down the photo, and that point
					// lands at (x, y). For a 400 px tall photo with scale 0.3 in a 720 px video,
					// scaleF = 0.3 * 720 / 400 = 0.54, so the head is drawn 216 px tall.
					headMatrix.preTranslate(-headBitmap.getWidth() / 2f,
							-headBitmap.getHeight() * 0.7f);
					float scaleF = frameData.scale * mVideoHeight
							/ headBitmap.getHeight();
					headMatrix.postScale(scaleF, scaleF);
					// Rotation is in degrees around the anchor, because the translation to (x, y)
					// comes after it.
					headMatrix.postRotate(frameData.rotation);
					headMatrix.postTranslate(frameData.x, frameData.y);
					faceCanvas.drawBitmap(headBitmap, headMatrix,null);
				}
			}

			// Both canvases are created in the same branch, so faceCanvas is non-null here as
			// well.
			if (frameCanvas != null) {
				if (mMaskBitmap != null) {
					// The mask is applied to the face layer only, before that layer is composited
					// over the video frame.
					faceCanvas.drawBitmap(mMaskBitmap, mMaskMatrix, paint);
				}
				frameCanvas.drawBitmap(faceBitmap, frameMatrix,null);
				// The result goes back into the grabbed frame's own image as BGR, so the recorder
				// writes the edited frame.
				frameBitmap.copyPixelsToBuffer(cv32Image.getByteBuffer());
				opencv_imgproc.cvCvtColor(cv32Image, frame.image,
						opencv_imgproc.CV_RGBA2BGR);
			}

			// frameNo stops at mXmlFramesCount - 1 - offset, and later video frames reuse that
			// last index; with 300 total frames and offset 10 it stops at 289.
			if (frameNo < mXmlFramesCount - 1 - mXmlFrameOffset) {
				frameNo++;
			}

			recorder.record(frame);
		}
		Log.i("Render time total ", String.valueOf((System.currentTimeMillis() - time0)));
		mFrameGrabber.stop();
		recorder.stop();
		Log.d("Recording", "Complete");
		// Reached only after the grabber and recorder have both stopped without throwing.
		success = true;
	}

	private void loadHeads() throws IOException, XmlPullParserException {
		VideoInfo info = ParseUtil.parse(mXmlDataPath, mVideoWidth,
				mVideoHeight, mFramesCount);
		mXmlFrameOffset = info.frameOffset;
		mXmlFramesCount = info.framesCount;
		ArrayList<Head> heads = new ArrayList<Head>();
		// i is the head slot and j cycles face1..faceN. With 3 faces and slots 1, 2, 4 and 5
		// filled, the heads get face1, face2, face3 and face1. Empty slots use no face, and mHeads
		// holds only the filled slots.
		for (int i = 0, j = 1; i < MAX_HEAD_COUNT; i++) {
			if (info.headFrames[i] != null) {
				if (j > mFacesCount) {
					j = 1;
				}
				String facePath = mFacesFolder + "/face" + (j++) + ".png";
				Bitmap photo = BitmapFactory.decodeFile(facePath);
				heads.add(new Head(photo, info.headFrames[i]));
			}
		}
		mHeads = heads.toArray(new Head[heads.size()]);
	}

	private void loadMask(int frameNo) {
		// Mask files are numbered at twice the frame index, matching ParseUtil's halving. Frame 7
		// tries 0014, then 0013; if neither exists, the previous mask stays in use.
		frameNo *= 2;
		if (mFrameMasksNums.contains(frameNo)) {
			String maskPath = mFrameMasksFolder + "/" + String.format("%04d", frameNo)
					+ ".png";
			mMaskBitmap = BitmapFactory.decodeFile(maskPath);
			if (mMaskMatrix == null) {
				mMaskMatrix = new Matrix();
				float sX = ((float) mVideoWidth) / mMaskBitmap.getWidth();
				float sY = ((float) mVideoHeight) / mMaskBitmap.getHeight();
				mMaskMatrix.setScale(sX, sY);
			}
		} else if (mFrameMasksNums.contains(frameNo - 1)) {
			String maskPath = mFrameMasksFolder + "/"
					+ String.format("%04d", frameNo - 1) + ".png";
			mMaskBitmap = BitmapFactory.decodeFile(maskPath);
			if (mMaskMatrix == null) {
				mMaskMatrix = new Matrix();
				float sX = ((float) mVideoWidth) / mMaskBitmap.getWidth();
				float sY = ((float) mVideoHeight) / mMaskBitmap.getHeight();
				mMaskMatrix.setScale(sX, sY);
			}
		}
	}

	/**
	 * Each non-directory file name, without its extension, must parse as an integer; a name that
	 * does not parse throws, and doInBackground then reports failure.
	 */
	private void loadMaskList() {
		File dirMask = new File(mFrameMasksFolder);

		File[] masks = dirMask.listFiles();
		mFrameMasksNums = new ArrayList<Integer>(masks.length);

		for (int i = 0; i < masks.length; ++i) {
			File file = masks[i];
			if (!file.isDirectory()) {

				String fname = file.getName();
				String fnameCut = fname.substring(0, fname.lastIndexOf('.'));
				int fnum = Integer.parseInt(fnameCut);
				mFrameMasksNums.add(fnum);
			}
		}
		Collections.sort(mFrameMasksNums);

		Log.d("Encoder", "Listing complete");
	}
}
