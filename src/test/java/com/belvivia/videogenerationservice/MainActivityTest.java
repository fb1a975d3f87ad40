/*
 * Launches MainActivity with three path extras. It checks the views' initial state and that the
 * activity starts SampleService with those extras passed on unchanged.
 */
package com.belvivia.videogenerationservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsItsViewsAndHandsTheExtrasToSampleService() {
		Intent intent = new Intent().putExtra("folder", "/sdcard/heads").putExtra("source", "/sdcard/in.mp4")
				.putExtra("data", "/sdcard/heads.xml");

		// setup() drives the activity through create, start and resume, so any service it starts
		// there is already recorded.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_button).getVisibility());
		assertEquals(0, ((ProgressBar) activity.findViewById(R.id.prog_encoding)).getProgress());
		// Robolectric records each startService call, and this takes the first Intent recorded for
		// the activity.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(SampleService.class.getName(), started.getComponent().getClassName());
		assertEquals("/sdcard/heads", started.getStringExtra("folder"));
		assertEquals("/sdcard/in.mp4", started.getStringExtra("source"));
		assertEquals("/sdcard/heads.xml", started.getStringExtra("data"));
	}
}
