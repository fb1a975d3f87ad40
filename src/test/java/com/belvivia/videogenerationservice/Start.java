/*
 * Picks the run mode from the "start" property, which defaults to sample. The activity mode prints
 * the progress bar's value and the service the activity started. The two service modes fill a
 * Bundle from the properties, send it through Client, and print one line per reply.
 */
package com.belvivia.videogenerationservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.ProgressBar;

import com.belvivia.videogenerationservice.valentine.VideoGenerationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: under Robolectric, the host, it plays the part of a client app that binds to a
 * service (-Dstart=sample or valentine) or of the launcher that opens MainActivity
 * (-Dstart=activity). The input comes from system properties named as the Bundle keys and extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String start = System.getProperty("start", "sample");
		if (start.equals("activity")) {
			Intent intent = new Intent().putExtra("folder", System.getProperty("folder"))
					.putExtra("source", System.getProperty("source"))
					.putExtra("data", System.getProperty("data"));
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			System.out.println("progress " + ((ProgressBar) activity.findViewById(R.id.prog_encoding)).getProgress());
			Intent started = shadowOf(activity).getNextStartedService();
			System.out.println("service " + started.getComponent().getClassName() + " " + started.getExtras());
			return;
		}
		Bundle data = new Bundle();
		// facesCount defaults to 1, and parseInt throws on anything that is not a number. Any path
		// property left unset goes into the Bundle as null.
		data.putInt("facesCount", Integer.parseInt(System.getProperty("facesCount", "1")));
		for (String key : new String[] {"facesFolder", "frameMasksFolder", "videoPath", "xmlDataPath", "outputFolder"}) {
			data.putString(key, System.getProperty(key));
		}
		// Only the valentine service gets the offset, ratio and name keys. The offsets default to
		// 0 and the ratio to 1.
		Class<? extends android.app.Service> service = SampleService.class;
		if (start.equals("valentine")) {
			service = VideoGenerationService.class;
			data.putFloat("xOffset", Float.parseFloat(System.getProperty("xOffset", "0")));
			data.putFloat("yOffset", Float.parseFloat(System.getProperty("yOffset", "0")));
			data.putFloat("elvesScaleRatio", Float.parseFloat(System.getProperty("elvesScaleRatio", "1")));
			data.putString("hisName", System.getProperty("hisName"));
			data.putString("herName", System.getProperty("herName"));
		}
		// Client returns once a reply other than progress comes last, so the last line printed is
		// a url or "failed". Any what other than 1 or 2 prints "failed".
		for (Message reply : Client.encode(service, data)) {
			if (reply.what == 1) {
				System.out.println("progress " + reply.getData().getFloat("progress"));
			} else if (reply.what == 2) {
				System.out.println("url " + reply.getData().getString("url"));
			} else {
				System.out.println("failed");
			}
		}
	}
}
