/*
 * Reads the folder, source and data extras from the launching intent and forwards them, with a
 * fixed url extra, to SampleService through startService. Encode callbacks drive the progress bar.
 * A finished encode requests a media scan of the new file, shows a toast, returns RESULT_OK and
 * closes the activity.
 */
package com.belvivia.videogenerationservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener,
		VideoMixerTask.IVideoMixerListener, EncodeTask.IEncodeListener {

	private Handler handler;
	private Runnable runnable;
	private VideoView videoView;
	private Uri uri;
	private View container;
	private ProgressBar progressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		container = findViewById(R.id.main_container);
		videoView = findViewById(R.id.video_view);
		videoView.setVisibility(View.GONE);
		findViewById(R.id.capture_button).setOnClickListener(this);
		String folder = getIntent().getStringExtra("folder");
		String source = getIntent().getStringExtra("source");
		String data = getIntent().getStringExtra("data");
		Log.d(getClass().getSimpleName(), "Folder : " + folder + " source : "
				+ source + " data : " + data);
		uri = Uri.parse(Environment.getExternalStorageDirectory().getPath()
				+ "/video/1heads.mp4");
		progressView = findViewById(R.id.prog_encoding);
		progressView.setProgress(0);
		// Runs on every onCreate, so recreating the activity sends the request to the service
		// again.
		capture(folder, source, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	protected double frameCount;

	private void capture(String folder, String source, String data) {
		// Hand the encoding request over to the service
		Intent intent = new Intent(this, SampleService.class);

		intent.putExtra("folder", folder);
		intent.putExtra("source", source);
		intent.putExtra("data", data);
		intent.putExtra("url", "url of the file to download");

		startService(intent);
	}

	/**
	 * Returns null while the container has not been measured. Otherwise it lays out the container
	 * at the origin at its current size and draws it into a new ARGB_8888 bitmap.
	 */
	public Bitmap loadBitmapFromView() {
		Bitmap returnedBitmap = null;
		Toast.makeText(
				this,
				String.valueOf(container.getMeasuredHeight()) + "::::::::::::"
						+ String.valueOf(container.getMeasuredWidth()),
				Toast.LENGTH_LONG).show();
		if (container.getMeasuredHeight() > 0) {
			returnedBitmap = Bitmap.createBitmap(container.getWidth(),
					container.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(returnedBitmap);
			container.layout(0, 0, container.getWidth(), container.getHeight());
			container.draw(c);
		}
		return returnedBitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.capture_button:
			break;
		default:
			break;
		}
	}

	@Override
	public void onMixingProgress(int progress) {
		// The mixer reports whole-number progress, so it goes to the bar unchanged.
		progressView.setProgress(progress);
	}

	@Override
	public void onMixingComplete(String outputFile) {

	}

	@Override
	public void onMixingFailed(String errorMessage) {

	}

	@Override
	public void onEncodeFinished(String url) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(url);
		// The media scan makes the new video visible to other apps that query the media store.
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
		Toast.makeText(this, "Video Saved Successfully : " + url,
				Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onEncodeProgress(float progress) {
		Log.d(getClass().getSimpleName(), "progress : " + progress);
		// EncodeTask reports a percentage, and ceil rounds it up for the bar; for example, 42.1
		// becomes 43.
		progressView.setProgress((int) Math.ceil(progress));
	}

	@Override
	public void onEncodeFailed() {

	}

}
