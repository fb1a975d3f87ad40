package com.belvivia.videogenerationservice.valentine;

import android.util.Xml;

import com.belvivia.videogenerationservice.model.HeadFrame;
import com.belvivia.videogenerationservice.model.VideoInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ParseUtil {

	/**
	 * The namespace used when matching tags (none).
	 */
	private static final String								ns					= null;

	private static float									mXCoef;

	private static float									mYCoef;

	private static float									mElvesScaleRatio;

	/**
	 * The x and y offsets at which to draw the matched face.
	 */
	private static float									mXOffset, mYOffset;

	private static int										mFrameNumberOffset;

	/**
	 * The pull parser used for parsing xml.
	 */
	private static XmlPullParser							mXmlPullParser		= null;

	private static int										mFramesCount;

	/**
	 * The parse function. Read from xml file.
	 * 
	 * @param xmlFilePath
	 *            The path to the xml file.
	 * @return The {@link VideoInfo} read from the file.
	 * @throws XmlPullParserException
	 *             If a problem occurs during xml parsing.
	 * @throws IOException
	 *             If a problem occurs during file transactions.
	 */
	public static VideoInfo parse(String xmlFilePath, int realVideoWidth, int realVideoHeight, int realVideoFramesCount,
			float xOffset, float yOffset, float elvesScaleRatio) throws XmlPullParserException, IOException {
		mXOffset = xOffset;
		mYOffset = yOffset;
		mElvesScaleRatio = elvesScaleRatio;
		InputStream in = new FileInputStream(xmlFilePath);
		try {
			mXmlPullParser = Xml.newPullParser();
			mXmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			mXmlPullParser.setInput(in, null);
			mXmlPullParser.nextTag();
			mXmlPullParser.require(XmlPullParser.START_TAG, ns, "video");
			VideoInfo videoInfo = new VideoInfo();
			mFramesCount = realVideoFramesCount;
			mFrameNumberOffset = 0;
			String framesNumberOffset = mXmlPullParser.getAttributeValue(null, "framesNumberOffset");
			if (framesNumberOffset != null) {
				mFrameNumberOffset = Integer.parseInt(framesNumberOffset);
			}
			videoInfo.frameOffset = mFrameNumberOffset;
			String height = mXmlPullParser.getAttributeValue(null, "height");
			if (height != null) {
				mYCoef = realVideoHeight / Float.parseFloat(height);
				videoInfo.height = Integer.valueOf(height);
			} else {
				mYCoef = 1;
			}
			String width = mXmlPullParser.getAttributeValue(null, "width");
			if (width != null) {
				videoInfo.width = Integer.valueOf(width);
				mXCoef = realVideoWidth / Float.parseFloat(width);
			} else {
				mXCoef = 1;
			}

			String totalFrames = mXmlPullParser.getAttributeValue(null, "totalFrames");
			if (totalFrames != null) {
				videoInfo.framesCount = Integer.valueOf(totalFrames);
			}

			videoInfo.headFrames = new HeadFrame[EncodeTask.MAX_HEAD_COUNT][];
			while (mXmlPullParser.next() != XmlPullParser.END_TAG) {
				if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = mXmlPullParser.getName();
				String headName = mXmlPullParser.getAttributeValue(null, "name");
				if (headName == null) {
					skip();
					continue;
				}
				// The head number is the last character of the "name" attribute
				int headNum = Integer.parseInt(headName.substring(headName.length() - 1));
				int availableTypesCount = 1;
				// Starts by looking for the entry tag
				switch (name) {
				case "Head":
					if (availableTypesCount > 0) {
						videoInfo.headFrames[headNum - 1] = readHeads();
					} else {
						skip();// Skip it
					}
					continue;
				default:
					skip();
					continue;
				}
			}
			return videoInfo;

		} finally {
			in.close();
		}
	}

	private static HeadFrame[] readHeads() throws XmlPullParserException, IOException {
		HeadFrame frameEntrys[] = new HeadFrame[mFramesCount + 1];
		mXmlPullParser.require(XmlPullParser.START_TAG, ns, "Head");
		while (mXmlPullParser.next() != XmlPullParser.END_TAG) {
			if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = mXmlPullParser.getName();
			// Starts by looking for the entry tag
			if (name.equals("Frame")) {
				HeadFrame frame = readFrame();
				if (frame.frameNumber <= mFramesCount) {
					frameEntrys[frame.frameNumber] = frame;
				}
			} else {
				skip();
			}
		}
		return frameEntrys;
	}

	/**
	 * Reads a "Frame" element.
	 * 
	 * @return The {@link HeadFrame} described by the element.
	 * @throws XmlPullParserException
	 *             If a problem occurs during xml parsing.
	 * @throws IOException
	 *             If a problem occurs during file transactions.
	 */
	private static HeadFrame readFrame() throws XmlPullParserException, IOException {
		mXmlPullParser.require(XmlPullParser.START_TAG, ns, "Frame");
		int frameNum = (Integer.parseInt(mXmlPullParser.getAttributeValue(null, "frameNo")) - mFrameNumberOffset) / 2;
		float x = Float.parseFloat(mXmlPullParser.getAttributeValue(null, "x")) * mXCoef * mElvesScaleRatio + mXOffset
				* mElvesScaleRatio;
		float y = Float.parseFloat(mXmlPullParser.getAttributeValue(null, "y")) * mYCoef * mElvesScaleRatio + mYOffset;
		float scale = Float.parseFloat(mXmlPullParser.getAttributeValue(null, "scale")) * mElvesScaleRatio;
		float rot = Float.parseFloat(mXmlPullParser.getAttributeValue(null, "rot"));
		scale *= 1.1;
		while (mXmlPullParser.next() != XmlPullParser.END_TAG) {
			if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
		}
		return new HeadFrame(frameNum, x, y, scale, rot);
	}

	private static void skip() throws XmlPullParserException, IOException {
		if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (mXmlPullParser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
