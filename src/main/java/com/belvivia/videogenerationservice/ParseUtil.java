/*
 * Reads the head tracking XML into a VideoInfo. The root Video element gives a frame number
 * offset, the source size used to scale x and y to the real video, and a total frame count. Each
 * Head child whose name ends in a digit from 1 to 5 and whose frames attribute is positive becomes
 * a HeadFrame array indexed by the halved frame number. The parser and the scale factors live in
 * static fields set by parse, which the private readers depend on.
 */
package com.belvivia.videogenerationservice;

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
	 * With a null namespace, require checks only the event type and element name.
	 */
	private static final String ns = null;

	private static float mXCoef;
	private static float mYCoef;
	private static int mFrameNumberOffset;
	private static int mFramesCount;
	private static XmlPullParser mXmlPullParser;

	public static VideoInfo parse(String filePath, int realVideoWidth,
			int realVideoHeight, int realVideoFramesCount)
			throws XmlPullParserException, IOException {
		InputStream in = new FileInputStream(filePath);
		try {
			mXmlPullParser = Xml.newPullParser();
			mXmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
					false);
			mXmlPullParser.setInput(in, null);
			mXmlPullParser.nextTag();
			mXmlPullParser.require(XmlPullParser.START_TAG, ns, "Video");

			VideoInfo videoInfo = new VideoInfo();

			// Sizes every head's frame array in readHeads.
			mFramesCount = realVideoFramesCount;

			mFrameNumberOffset = 0;
			String framesNumberOffset = mXmlPullParser.getAttributeValue(null,
					"framesNumberOffset");
			if (framesNumberOffset != null) {
				mFrameNumberOffset = Integer.parseInt(framesNumberOffset);
			}
			videoInfo.frameOffset = mFrameNumberOffset;

			String height = mXmlPullParser.getAttributeValue(null, "height");
			if (height != null) {
				// XML height 360 with a 720 px real video gives a factor of 2; without the
				// attribute, coordinates are used as-is.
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

			String framesCount = mXmlPullParser.getAttributeValue(null,
					"totalFrames");
			if (framesCount != null) {

				videoInfo.framesCount = Integer.valueOf(framesCount);
			}

			// Slots with no Head element stay null, and loadHeads skips them.
			videoInfo.headFrames = new HeadFrame[EncodeTask.MAX_HEAD_COUNT][];

			// Every child start tag is consumed through its own end tag by readHeads or skip, so
			// the next END_TAG seen at this level closes Video.
			while (mXmlPullParser.next() != XmlPullParser.END_TAG) {
				if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = mXmlPullParser.getName();

				String headName = mXmlPullParser.getAttributeValue(null,
						"name");
				if (headName != null) {

					// Only the last character counts, so a name ending in 3 fills slot index 2. An
					// element with a name attribute must also have a numeric frames attribute, or
					// parsing throws.
					int num = Integer.parseInt(headName.substring(headName
							.length() - 1));

					String framesN = mXmlPullParser.getAttributeValue(null,
							"frames");
					int framesNum = Integer.parseInt(framesN);

					if (name.equals("Head") && framesNum > 0) {
						videoInfo.headFrames[num - 1] = readHeads();
					} else {
						skip();
					}
				} else {
					skip();
				}
			}

			return videoInfo;
		} finally {
			in.close();
		}
	}

	private static HeadFrame[] readHeads() throws XmlPullParserException,
			IOException {
		// The extra slot lets a frame number equal to the real frame count fit; higher numbers are
		// dropped.
		HeadFrame[] entries = new HeadFrame[mFramesCount + 1];
		mXmlPullParser.require(XmlPullParser.START_TAG, ns, "Head");
		while (mXmlPullParser.next() != XmlPullParser.END_TAG) {

			if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (mXmlPullParser.getName().equals("Frame")) {

				HeadFrame frame = readFrame();
				if (frame.frameNumber <= mFramesCount) {
					entries[frame.frameNumber] = frame;
				}
			} else {
				skip();
			}
		}
		return entries;
	}

	private static HeadFrame readFrame() throws XmlPullParserException,
			IOException {
		mXmlPullParser.require(XmlPullParser.START_TAG, ns, "Frame");

		String frameNoStr = mXmlPullParser.getAttributeValue(null, "frameNo");
		// Offset 10 and frameNo 130 give (130 - 10) / 2 = 60; integer division maps 131 to 60 as
		// well, so the later frame overwrites the earlier one.
		int frameN = (Integer.parseInt(frameNoStr) - mFrameNumberOffset) / 2;

		float x = Float.parseFloat(mXmlPullParser.getAttributeValue(null, "x"))
				* mXCoef;
		float y = Float.parseFloat(mXmlPullParser.getAttributeValue(null, "y"))
				* mYCoef;
		float scale = Float.parseFloat(mXmlPullParser
				.getAttributeValue(null, "scale"));
		float rotation = Float.parseFloat(mXmlPullParser.getAttributeValue(
				null, "rot"));
		// Enlarges every head by 10% on top of the XML scale.
		scale = (float) (scale * 1.1);
		// Moves past the Frame's content to its end tag, leaving readHeads' loop ready for the
		// next sibling.
		while (mXmlPullParser.next() != XmlPullParser.END_TAG) {
			if (mXmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
		}

		return new HeadFrame(frameN, x, y, scale, rotation);
	}

	/**
	 * Must start on a start tag; it counts nesting depth until the matching end tag, where the
	 * parser is left.
	 */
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
