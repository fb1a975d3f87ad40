/*
 * Composites face photos, two name captions and an optional overlay mask onto each video frame on
 * a background thread, writing MPEG-4 output to a temporary file. doInBackground starts the
 * grabber for size and frame count; loadHeads then parses the XML placements and picks photos,
 * loadMaskList indexes the mask files, and encode runs the frame loop. For a frame that needs
 * drawing, heads and captions are painted on a transparent layer and the mask trims that layer.
 * The layer is then drawn over the frame, which is converted from OpenCV BGR to Android RGBA and
 * back. The success flag, set at the end of encode, decides the callback and whether the temporary
 * file is deleted.
 */
package com.belvivia.videogenerationservice.valentine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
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

class EncodeTask extends AsyncTask<Object,Void,String>{
	
	/**
	 * Number of head slots loadHeads scans in the parsed data.
	 */
	public final static int MAX_HEAD_COUNT = 6;
	
	public interface IEncodeListener{
		void onEncodeProgress(float percent);
		void onEncodeFinished(String path);
		void onEncodeFailed();
	}
	
	/**
	 * Used without a null check in onPostExecute, so a listener must be given.
	 */
	private final IEncodeListener mListener;
	private final Context mContext;
	/**
	 * Photos face1.png up to faceN.png are cycled, numbered from 1.
	 */
	private final int mFacesCount;
	
	private final String mFacesFolder;
	private final String mFrameMasksFolder;
	private final String mXmlDataPath;
	private final String mVideoPath;
	private String mOutputFolder;
	
	/**
	 * Passed unchanged to ParseUtil.parse.
	 */
	private float mXOffset;
	private float mYOffset;
	private float mElvesScaleRatio;
	/**
	 * Caption texts, drawn only while encodedFrames is between 38 and 71.
	 */
	private String mHisName;
	private String mHerName;
	
	private FrameGrabber mFrameGrabber;
	private FrameRecorder mFrameRecorder;
	
	/**
	 * From the parsed data; encodedFrames stops at mXmlFramesCount-1-mXmlFrameOffset, e.g. 300
	 * frames with offset 10 cap it at 289.
	 */
	private int mXmlFrameOffset;
	private int mXmlFramesCount;
	private Head[] mHeads;
	/**
	 * Frame numbers parsed from the mask file names, sorted ascending.
	 */
	private ArrayList<Integer> mFrameMasksNums;
	/**
	 * Last loaded mask; it stays in use for later frames until another file matches.
	 */
	private Bitmap mMaskBitmap;
	/**
	 * Scales the first loaded mask to the video size and is reused for every later mask.
	 */
	private Matrix mMaskMatrix;
	
	private int mVideoWidth;
	private int mVideoHeight;
	private int mFramesCount;
	
	/**
	 * Set true only after encode stops both grabber and recorder without throwing.
	 */
	private boolean success;
	private long mStartTime;
	
	public EncodeTask(IEncodeListener listener,
			Context context, String facesFolder, 
			String frameMasksFolder, String videoPath,
			String xmlDataPath, int facesCount,String outputFolder, float xOffset, float yOffset, float elvesScaleRatio, String hisName, String herName)
    {
	    super();
	    this.mListener = listener;
	    this.mContext = context;
	    this.mFacesFolder = facesFolder;
	    this.mVideoPath = videoPath;
	    this.mFrameMasksFolder = frameMasksFolder;
	    this.mXmlDataPath = xmlDataPath;
	    this.mFacesCount = facesCount;
	    this.mOutputFolder = outputFolder;
	    this.mXOffset = xOffset;
	    this.mYOffset = yOffset;
	    this.mElvesScaleRatio = elvesScaleRatio;
	    this.mHisName = hisName;
	    this.mHerName = herName;
    }
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// success is false after any caught exception, including when doInBackground returned
		// null.
		if(success)
			mListener.onEncodeFinished(result);
		else
			mListener.onEncodeFailed();
	}
	@Override
	protected String doInBackground(Object... params) {
		success = false;
		String resultPath = "";
		try{
			// The temporary file's path is the result passed to onPostExecute.
			File output = File.createTempFile("EYS", ".mp4", new File(mOutputFolder));
			resultPath = output.getPath();
			mStartTime = System.currentTimeMillis();
			mFrameGrabber = new FFmpegFrameGrabber(new File(mVideoPath));
			mFrameGrabber.start();
	        mVideoWidth = mFrameGrabber.getImageWidth();
	        mVideoHeight = mFrameGrabber.getImageHeight();
	        // The frame count feeds the parser and the progress percentage.
	        mFramesCount = mFrameGrabber.getLengthInFrames();
			// Order matters: loadHeads uses the size and count read from the started grabber, and
			// encode needs mHeads and mFrameMasksNums.
			loadHeads();
			loadMaskList();
			encode(resultPath);
			Log.i("Encode time","encode time:"+(System.currentTimeMillis()-mStartTime));
		}catch(Exception e){
			e.printStackTrace();
			// The started grabber and recorder are released, so the input and the partial file
			// are closed.
			try {
				// Released here because encode only stops them, and only when it finishes.
				if(mFrameRecorder != null) mFrameRecorder.release();
				if(mFrameGrabber != null) mFrameGrabber.release();
			}catch(Exception releaseError){
				releaseError.printStackTrace();
			}
			// The finally block still runs, deleting the partial output before null is returned.
			return null;
		}finally {
        	// Any path that did not reach the end of encode removes the output file.
        	if(!success){
        		File file = new File(resultPath);
        		if(file.exists()) file.delete();
        	}
        }
		return resultPath;
	}
	
	void encode(String dstPath) throws Exception{
		FrameRecorder frameRecorder = new FFmpegFrameRecorder(dstPath, mVideoWidth, mVideoHeight, mFrameGrabber.getAudioChannels());
		// Stored at once so doInBackground can release it if start or recording throws.
		mFrameRecorder = frameRecorder;
        frameRecorder.setFrameRate(mFrameGrabber.getFrameRate());
        frameRecorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        frameRecorder.setVideoQuality(10);
        frameRecorder.start();

        Paint namePaint = new Paint();
        namePaint.setColor(Color.parseColor("#CDC39A"));
        namePaint.setTextSize(54);
        namePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        namePaint.setShadowLayer(3, 4, 4, Color.BLACK);
        
        // Caption baseline sits 100 pixels above the bottom, e.g. 620 in a 720-pixel-high video.
        int herY = mVideoHeight - 160 + 60;
        float hisTextWidth = namePaint.measureText(mHisName);
        // His name ends 150 pixels left of center and hers starts 150 pixels right; with width
        // 1280 and a 200-pixel text his starts at 640-350 = 290.
        int hisX = (int) (mVideoWidth/2 - (150+hisTextWidth));
        int hisY = mVideoHeight - 160 + 60;

        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // DST_IN keeps the destination only where the drawn source is opaque; this paint is used
        // only for the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Matrix headMatrix = new Matrix();
        // Never changed, so the layer is drawn at the origin unscaled.
        Matrix frameMatrix = new Matrix();

        // Buffers allocated once and reused for every frame: resultImage bridges OpenCV and
        // Android with four channels, resultFrameBitmap is the overlay layer, frameBitmap the RGBA
        // copy of the frame.
        opencv_core.IplImage resultImage = opencv_core.IplImage.create(mVideoWidth, mVideoHeight, opencv_core.IPL_DEPTH_8U, 4);
        Bitmap resultFrameBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
        Bitmap frameBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
        frameBitmap.setHasAlpha(false);

        int encodedFrames = 0;
        Frame frame = null;
        // Created lazily per frame; a non-null frameCanvas means the frame needs compositing.
        Canvas frameCanvas = null;
        Canvas resultCanvas = null;
        long rt =System.currentTimeMillis();
        while ((frame = mFrameGrabber.grabFrame()) != null)
        {
        	// Audio frames skip drawing and are only recorded.
        	if (frame.image != null){
				
				// Reported every 10th encoded frame as encodedFrames / (mFramesCount/100), e.g.
				// 150 of 600 gives 25.
				if(mListener != null && encodedFrames % 10 == 0)
				mListener.onEncodeProgress(encodedFrames / (mFramesCount / 100f));

			    // Called on every video frame; it may replace mMaskBitmap or leave the previous
			    // one.
			    loadMask(encodedFrames);
			    frameCanvas = null;
				resultCanvas = null;
			    // Iterates backwards so head 0 is drawn last and ends up on top.
			    for (int j = mHeads.length - 1; j >= 0; j--)
			    {
				    Head h = mHeads[j];
				    // A head with too few frames, or a null placement, is skipped for this frame.
				    if (h != null && h.frames.length>encodedFrames){
				    	HeadFrame hf = h.frames[encodedFrames];
				    	Bitmap headPhoto = h.photo;
				    	
				    	if (hf != null)
				    	{
				    		// The frame is converted only when something is drawn; frames with no
				    		// head and no caption are recorded as grabbed, without the mask.
				    		if(frameCanvas == null){
				    			frameCanvas = new Canvas(frameBitmap);
			        			opencv_imgproc.cvCvtColor(frame.image, resultImage, opencv_imgproc.CV_BGR2RGBA);
			                    frameBitmap.copyPixelsFromBuffer(resultImage.getByteBuffer());
				    		}
				
				    		if(resultCanvas == null){
				    			// Cleared because the reused bitmap still holds the previous
				    			// frame's drawing.
				    			resultFrameBitmap.eraseColor(Color.TRANSPARENT);
				    			resultCanvas = new Canvas(resultFrameBitmap);
				    		}
				
			                // The photo is moved so its anchor, the horizontal center at 70% of
			                // its height, e.g. (200, 350) for 400×500, sits at the origin; scaling
			                // and rotation then pivot there before the final move to (hf.x, hf.y).
			                headMatrix.reset();

			                // center photo
			                headMatrix.preTranslate(-(headPhoto.getWidth() / 2f), -(headPhoto.getHeight() * 0.7f));
				
			                // scale photo
			                float scale = mVideoHeight * hf.scale / headPhoto.getHeight();
			                // Makes the photo mVideoHeight·hf.scale tall, e.g. 720×0.25/500 =
			                // 0.36.
			                headMatrix.postScale(scale, scale);
			                
			                // rotate photo
			                headMatrix.postRotate(hf.rotation);
			                
			                // move photo to destination position
			                headMatrix.postTranslate(hf.x, hf.y);
			                
				
			                // Drawn onto the transparent layer, not onto the frame directly.
			                resultCanvas.drawBitmap(headPhoto, headMatrix, null);
					        
				    	}
				    }
			    }
			    
			    // Captions appear for encodedFrames 38 through 71, which also forces compositing
			    // of those frames.
			    if(encodedFrames > 37 && encodedFrames < 72){
	        		if(frameCanvas == null){
		    			frameCanvas = new Canvas(frameBitmap);
		    			opencv_imgproc.cvCvtColor(frame.image, resultImage, opencv_imgproc.CV_BGR2RGBA);
	                    frameBitmap.copyPixelsFromBuffer(resultImage.getByteBuffer());
		    		}
		
		    		if(resultCanvas == null){
		    			resultFrameBitmap.eraseColor(Color.TRANSPARENT);
		    			resultCanvas = new Canvas(resultFrameBitmap);
		    		}
		    		
		    		resultCanvas.drawText(mHisName, hisX, hisY, namePaint);
		    		resultCanvas.drawText(mHerName, mVideoWidth/2 + 150, herY, namePaint);
	        	}

			    if (frameCanvas != null)
			    {
			    	// The mask trims the layer, not the frame, so video pixels outside drawn heads
			    	// and captions stay unchanged.
			    	if (mMaskBitmap != null){
				            resultCanvas.drawBitmap(mMaskBitmap, mMaskMatrix, paint);
			        }
			        
			        // Layer drawn over the frame copy; its transparent pixels leave the frame
			        // visible.
			        frameCanvas.drawBitmap(resultFrameBitmap, frameMatrix, null);
			        
			        // Converted back into frame.image in place, so the record call writes the
			        // composited pixels.
			        frameBitmap.copyPixelsToBuffer(resultImage.getByteBuffer());
			        opencv_imgproc.cvCvtColor(resultImage, frame.image, opencv_imgproc.CV_RGBA2BGR);
			    }
			    
			    // stop advancing at the last XML frame; later video frames reuse it
				if(encodedFrames < mXmlFramesCount-1-mXmlFrameOffset)
					encodedFrames++;
			}
        	// Every grabbed frame is recorded, composited or not.
        	frameRecorder.record(frame);
        }
        Log.i("Render time total ", String.valueOf(System.currentTimeMillis() - rt));
        mFrameGrabber.stop();
        frameRecorder.stop();
        Log.d("Recording", "Complete");
        // Reached only if the whole loop and both stop calls finished.
        success = true;
	}
	
	private void loadHeads() throws IOException, XmlPullParserException{

        VideoInfo videoInfo = ParseUtil.parse(mXmlDataPath, mVideoWidth,
                mVideoHeight, mFramesCount, mXOffset, mYOffset,
                mElvesScaleRatio);
        
        // Both values bound how far encodedFrames advances in encode.
        mXmlFrameOffset = videoInfo.frameOffset;
        mXmlFramesCount = videoInfo.framesCount;
        ArrayList<Head> heads = new ArrayList<Head>();
        // i visits every slot, but j advances only for non-null slots, cycling 1..mFacesCount.
        // With two photos, the heads use face1, face2, face1 and so on.
        for (int i = 0, j = 0; i < MAX_HEAD_COUNT; i++)
        {
            // Null slots are skipped, so mHeads holds only slots with data, in slot order.
            if (videoInfo.headFrames[i] != null)
            {
                // cycle through the available face photos
                j = (j + 1 > mFacesCount) ? 1 : j + 1;
                // Photos are read from faceN.png in mFacesFolder.
                String bitmapPath = mFacesFolder + "/face" + j + ".png";
                Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
                heads.add(new Head(bitmap, videoInfo.headFrames[i]));
            }
        }

        // Its length can be less than MAX_HEAD_COUNT.
        mHeads = heads.toArray(new Head[heads.size()]);
    }
	
	private void loadMask(int frame){
		// Mask files are numbered at twice the encoded frame index; frame 5 looks for 0010.png,
		// then 0009.png.
		int frameIndex = frame * 2;
		if(mFrameMasksNums.contains(frameIndex)){
			// %04d zero-pads to four digits to match the file names.
			String path = mFrameMasksFolder + "/" + String.format("%04d", frameIndex) + ".png";
	        mMaskBitmap = BitmapFactory.decodeFile(path);
	        if(mMaskMatrix == null){// all masks are assumed to share the same size
	        	mMaskMatrix = new Matrix();
	        	float sx = (float) mVideoWidth / mMaskBitmap.getWidth();
	        	float sy = (float) mVideoHeight / mMaskBitmap.getHeight();
	        	mMaskMatrix.setScale(sx, sy);
	        }
		}else if(mFrameMasksNums.contains(frameIndex - 1)){
			String path = mFrameMasksFolder + "/" + String.format("%04d", frameIndex - 1) + ".png";
	        mMaskBitmap = BitmapFactory.decodeFile(path);
	        if(mMaskMatrix == null){// all masks are assumed to share the same size
	        	mMaskMatrix = new Matrix();
	        	float sx = (float) mVideoWidth / mMaskBitmap.getWidth();
	        	float sy = (float) mVideoHeight / mMaskBitmap.getHeight();
	        	mMaskMatrix.setScale(sx, sy);
	        }
		}
	}
	
	private void loadMaskList(){
		File folder = new File(mFrameMasksFolder);
        // listFiles returns null when the path is not a readable directory.
        File[] listOfFiles = folder.listFiles();
        if(listOfFiles != null)
        {
        	mFrameMasksNums = new ArrayList<Integer>(listOfFiles.length);
            for(File file : listOfFiles)
            {
                if(file.isDirectory()) continue;
                String name = file.getName();
                // Each file name must be digits before its last dot; otherwise parsing throws and
                // the encode fails through doInBackground's catch.
                int frameNum = Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
                mFrameMasksNums.add(frameNum);
                
            }

            Collections.sort(mFrameMasksNums);

            Log.d("Encoder", "Listing complete");
        }else {
        	// An empty list means loadMask never loads a mask.
        	mFrameMasksNums = new ArrayList<Integer>(0);
        }
	}
}
