/*
 * Re-encodes a source video on a background thread and writes MPEG-4 output at the source frame
 * rate and audio channel count. Along the way it pastes one face image onto video frames, scaled
 * and rotated for each head entry. doInBackground reads frames in order; when a frame's number
 * reaches the pending entry's frameNumber, the face and its mask are resized and rotated into an
 * image the size of their bounding box. That image is clipped by correctRoiForFace against
 * videoWidth and videoHeight and copied into the frame through the mask. Progress goes to the
 * listener per recorded frame, and onPostExecute picks the failure or completion callback from the
 * failure field.
 */
package com.belvivia.videogenerationservice;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import com.belvivia.videogenerationservice.model.HeadFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_highgui.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;

public class VideoMixerTask extends AsyncTask<String, Integer, String> {

    /**
     * Set from the started grabber; correctRoiForFace clips the face region against these two
     * values.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Head entries read by index during the frame loop; the index advances by two after each
     * applied entry.
     */
    private List<HeadFrame> headFrames;

    /**
     * Optional; every callback is skipped while it is null.
     */
    private IVideoMixerListener listener;
    /**
     * Holds the text of a caught exception; a non-null value makes onPostExecute report failure
     * instead of completion.
     */
    private String failure;

    /**
     * Returns this so the call can be chained before execute.
     */
    public VideoMixerTask setListener(IVideoMixerListener listener) {
        this.listener = listener;
        return this;
    }
    
    /**
     * params must hold the source path, the destination path and the head-data path, in that
     * order. The destination path is returned even after a caught exception; the listener then
     * gets onMixingFailed.
     */
    @Override
    protected String doInBackground(String... params) { // params[0] - source path, params[1] - destination path, params[2] - xml info path

        String sourcePath = params[0];
        String destinationPath = params[1];
        // Declared outside the try so the finally block can close or release whichever of them got
        // created.
        FileInputStream fileInputStream = null;
        FrameGrabber frameGrabber = null;
        FrameRecorder frameRecorder = null;
        
        try {
            // Opened here and closed only in the finally block.
            fileInputStream = new FileInputStream(params[2]);
            List<Object> parsedList = null;
            Log.d("EFY", "Parse success" + parsedList.size());

            headFrames = (List<HeadFrame>) parsedList.get(3);
            int currentFrame = 0;
            // nextHead is the pending entry; at least one entry must exist for this get to
            // succeed.
            HeadFrame nextHead = headFrames.get(currentFrame);
            
            // Both images are loaded once and resized for each applied entry; the mask decides
            // which face pixels cvCopy writes.
            IplImage face = cvLoadImage(Environment.getExternalStorageDirectory().getPath() + "/video/test_face.png");
            IplImage faceMask = cvLoadImage(Environment.getExternalStorageDirectory().getPath() + "/video/face_mask.png");
            
            // Reused for every entry; correctRoiForFace overwrites all four fields of each before
            // the copy.
            IplROI headROI = new IplROI();
            IplROI frameROI = new IplROI();

            frameGrabber = new FFmpegFrameGrabber(new File(sourcePath));
            frameGrabber.start();
            videoWidth = frameGrabber.getImageWidth();
            videoHeight = frameGrabber.getImageHeight();

            // Uses the grabber's size and audio channel count, so the grabber must be started
            // first.
            frameRecorder = new FFmpegFrameRecorder(destinationPath, videoWidth, videoHeight, frameGrabber.getAudioChannels());
            frameRecorder.setFrameRate(frameGrabber.getFrameRate());
            frameRecorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            frameRecorder.setVideoQuality(7);
            frameRecorder.start();
            Log.d("channels", "channels" + frameRecorder.getAudioChannels() + " abitrate " + frameRecorder.getAudioBitrate() + " samplerate " + frameRecorder.getSampleRate());
            // Denominator of the progress percentage below.
            int frameCount = frameGrabber.getLengthInFrames();
            Frame frame = frameGrabber.grabFrame();
            CvSize faceSize = new CvSize();
            // Every grabbed frame, audio or video, is recorded, so the output keeps the source
            // audio.
            while (frame != null) {
                
                // Frames without an image carry audio and go straight to the recorder.
                if (frame.image!=null) {
                    // Using <= rather than equality means an entry whose frame number was skipped
                    // is still applied at the next video frame; at most one entry is applied per
                    // frame.
                    if (nextHead!=null && nextHead.frameNumber<=frameGrabber.getFrameNumber()) {
                        // Scaled size, e.g. a 200×100 face at scale 0.5 becomes 100×50; Math.round
                        // of a float yields an int.
                        faceSize.width(Math.round(face.width()*nextHead.scale));
                        faceSize.height(Math.round(face.height()*nextHead.scale));
                        // Fresh scaled images for this entry; both are released after the copy.
                        IplImage faceScaled = cvCreateImage(faceSize,face.depth(),face.nChannels());
                        cvResize(face,faceScaled);
                        IplImage faceMaskScaled = cvCreateImage(faceSize,faceMask.depth(),faceMask.nChannels());
                        cvResize(faceMask,faceMaskScaled);
                        
                        CvMat faceMat = faceScaled.asCvMat();
                        
                        // bounding box of the rotated face
                        CvPoint2D32f center = cvPoint2D32f(faceMat.cols()/2f, faceMat.rows()/2f);
                        // The box covers the scaled face turned by the same negated angle passed
                        // to cv2DRotationMatrix below, so its corners match the warped result.
                        CvBox2D box = new CvBox2D().center(center).size(cvSize2D32f(faceMat.cols()-1, faceMat.rows()-1)).angle(-nextHead.rotation);
                        CvPoint2D32f ptr = new CvPoint2D32f(4);
                        // cvBoxPoints writes the four corners of the turned box into ptr.
                        cvBoxPoints(box, ptr);
                        // The corners are copied into a 1×4 two-channel float matrix, the
                        // point-set form cvBoundingRect takes.
                        CvMat bounding = cvCreateMat(1, 4, CV_32FC2);
                        bounding.put(0,0,0, ptr.position(0).x());
                        bounding.put(0,0,1, ptr.position(0).y());
                        bounding.put(0,1,0, ptr.position(1).x());
                        bounding.put(0,1,1, ptr.position(1).y());
                        bounding.put(0,2,0, ptr.position(2).x());
                        bounding.put(0,2,1, ptr.position(2).y());
                        bounding.put(0,3,0, ptr.position(3).x());
                        bounding.put(0,3,1, ptr.position(3).y());
                        // Axis-aligned rectangle enclosing the turned face; a 100×50 face at 90
                        // degrees gives roughly 50×100.
                        CvRect br = cvBoundingRect(bounding, 0);
                        CvSize br_size = new CvSize();
                        br_size.width(br.width());
                        br_size.height(br.height());
                        // New rotated images are allocated for every applied entry and released
                        // once copied into the frame.
                        faceRotated = cvCreateImage(br_size, faceScaled.depth(), faceScaled.nChannels());
                        maskRotated = cvCreateImage(br_size, faceMaskScaled.depth(), faceMaskScaled.nChannels());
                        // 2×3 affine matrix rotating about the face center with a scale of 1.
                        CvMat rot = cvCreateMat(2,3, CV_32FC1);
                        cv2DRotationMatrix(center, -nextHead.rotation, 1.0, rot);
                        // shift the rotation so the result is centered in the bounding box
                        double offsetX = (br.width() - faceMat.cols()) / 2.0f;
                        // Continuing the 90-degree example: offsetX = (50-100)/2 = -25 and offsetY
                        // = (100-50)/2 = 25, moving the center (50,25) to (25,50), the middle of a
                        // 50×100 image.
                        double offsetY = (br.height() - faceMat.rows()) / 2.0f;
                        rot.put(0,2,rot.get(0, 2)+offsetX);
                        rot.put(1,2,rot.get(1, 2)+offsetY);
                        // Face and mask are warped with the same matrix so the mask stays aligned
                        // with the face pixels.
                        cvWarpAffine(faceMat, faceRotated, rot);
                        cvWarpAffine(faceMaskScaled, maskRotated, rot);

                        // Sets both regions to the same width and height so cvCopy gets matching
                        // sizes.
                        correctRoiForFace(nextHead, headROI, frameROI, faceScaled);
                        // Writes only where the rotated mask is non-zero, straight into
                        // frame.image, so the record call below stores the composited frame.
                        cvCopy(faceRotated.roi(headROI),frame.image.roi(frameROI),maskRotated.roi(headROI));
                        // headROI is Java's, so it is detached before OpenCV frees the images.
                        cvReleaseImage(faceRotated.roi(null));
                        cvReleaseImage(maskRotated.roi(null));
                        cvReleaseImage(faceScaled);
                        cvReleaseImage(faceMaskScaled);
                        cvReleaseMat(bounding);
                        cvReleaseMat(rot);
                        // Cleared first so no further face is drawn once the list is used up.
                        nextHead = null;
                        // only every second head entry is used
                        currentFrame += 2;
                        // Past the end of the list nextHead stays null and the remaining frames
                        // are recorded unchanged.
                        if (currentFrame<headFrames.size())
                            nextHead = headFrames.get(currentFrame);
                    }
                }
                frameRecorder.record(frame);
                int currentFrameNumer = frameGrabber.getFrameNumber();
                // Integer percent from the grabber's frame number, e.g. frame 45 of 300 gives
                // 4500/300 = 15.
                int progress = (int)((currentFrameNumer)*100/frameCount);
                publishProgress(progress);
                frame = frameGrabber.grabFrame();
                Log.d(getClass().getSimpleName(), "Encoding frame "+currentFrameNumer+"/"+frameCount);
            }

            // Runs only when the loop ends normally; a caught exception skips straight to the
            // release calls below.
            frameRecorder.stop();
            frameGrabber.stop();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            failure = e.toString();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            failure = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            failure = e.toString();
        } finally {
            // Runs whether or not encoding finished; an error while closing is printed and does
            // not change failure.
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (frameRecorder != null)
                    frameRecorder.release();
                if (frameGrabber != null)
                    frameGrabber.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return destinationPath;
    }
    
    /**
     * Hold the current entry's rotated face and mask from allocation until their release inside
     * the frame loop.
     */
    private IplImage faceRotated;
    private IplImage maskRotated;
    
    // clips the face region to the video bounds
    private void correctRoiForFace(HeadFrame head,IplROI headROI,IplROI frameROI,IplImage scaled){

        // head.x and head.y are the face center, so the top-left corner lies half the scaled size
        // away; x=30 with width 100 gives -20.
        int headRoiX = (int) (head.x)-scaled.width()/2;
        int headRoiY = (int) (head.y)-scaled.height()/2;
        int startFrameX;
        // The start is clamped into 0 to videoWidth-1; in the example -20 becomes 0.
        if (headRoiX<0)
            startFrameX = 0;
        else if (headRoiX>=videoWidth)
            startFrameX = videoWidth-1;
        else
            startFrameX = headRoiX;
        int startFrameY;
        if (headRoiY<0)
            startFrameY = 0;
        else if (headRoiY>=videoHeight)
            startFrameY = videoHeight-1;
        else
            startFrameY = headRoiY;
        // Columns cut off on the left; in the example 0-(-20) = 20, so the face region starts 20
        // pixels in.
        int startHeadRoiX = startFrameX - headRoiX;
        int startHeadRoiY = startFrameY - headRoiY;
        // Remaining width, 100-20 = 80 in the example.
        int headRoiWidth = scaled.width() - startHeadRoiX;
        // Limits the right edge, e.g. videoWidth 640, start 600 and width 100 give 640-600-1 = 39.
        if (startFrameX+headRoiWidth>=videoWidth)
            headRoiWidth = videoWidth - startFrameX - 1;
        else if (startFrameX+headRoiWidth<0)
            headRoiWidth = 0;
        // Same rule applied vertically.
        int headRoiHigth = scaled.height() - startHeadRoiY;
        if (startFrameY+headRoiHigth>=videoHeight)
            headRoiHigth = videoHeight - startFrameY - 1;
        else if (startFrameY+headRoiHigth<0)
            headRoiHigth = 0;
        // The face region starts at the clipped offset inside the face image and the frame region
        // at the clamped position in the video, both with the same size.
        headROI.xOffset(startHeadRoiX);
        headROI.yOffset(startHeadRoiY);
        headROI.width(headRoiWidth);
        headROI.height(headRoiHigth);
        frameROI.xOffset(startFrameX);
        frameROI.yOffset(startFrameY);
        frameROI.width(headRoiWidth);
        frameROI.height(headRoiHigth);
        Log.d(getClass().getSimpleName(), "Face box x : "+startFrameX+" y :"+startFrameY+" w : "+headRoiWidth+" h : "+headRoiHigth);
    }
    
    @Override
    public void onProgressUpdate(Integer... values) {
        // Runs on the UI thread; only the first published value is forwarded.
        super.onProgressUpdate(values);
        if(listener != null)
            listener.onMixingProgress(values[0]);
    }

    @Override
    public void onPostExecute(String resultPath) {
        super.onPostExecute(resultPath);
        // A recorded failure wins over completion; without a listener nothing is reported.
        if(listener != null && failure != null)
            listener.onMixingFailed(failure);
        else if(listener != null)
            listener.onMixingComplete(resultPath);
    }

    /**
     * Callbacks come from onProgressUpdate and onPostExecute, so they run on the UI thread.
     */
    public interface IVideoMixerListener {
        public void onMixingProgress(int progress);
        public void onMixingFailed(String reason);
        public void onMixingComplete(String pathToResultFile);
    }
}
