package com.belvivia.videogenerationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays a client app's part: creates a service as Android would, binds it, sends it what 0 with a
 * replyTo and keeps the main looper turning until reply 2 (url) or 3 (failed) comes.
 */
public final class Client {

	private static final long TIMEOUT_MS = 300_000;

	public static List<Message> encode(Class<? extends Service> serviceClass, Bundle data)
			throws Exception {
		Intent intent = new Intent();
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		List<Message> replies = new ArrayList<>();
		Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
			replies.add(Message.obtain(msg));
			return true;
		}));
		Message request = Message.obtain(null, 0);
		request.setData(data);
		request.replyTo = replyTo;
		new Messenger(service.onBind(intent)).send(request);
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (replies.isEmpty() || replies.get(replies.size() - 1).what == 1) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no reply 2 or 3 after " + TIMEOUT_MS + " ms: " + replies.size() + " replies");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return replies;
	}
}
