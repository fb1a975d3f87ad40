/*
 * Bound service that runs video encoding for clients talking to it through a Messenger. A client
 * binds, sends a code 0 request, and IncomingMessageHandler calls startEncoding. startEncoding
 * stores the reply Messenger and starts an EncodeTask with this service as its listener. The
 * task's callbacks then send code 1 (progress), 2 (finished, with url) or 3 (failed) back to the
 * stored client. On finish the output file is also handed to the media scanner.
 */
package com.belvivia.videogenerationservice.valentine;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;

public class VideoGenerationService extends Service implements EncodeTask.IEncodeListener {

	public static final int	UPDATE_PROGRESS	= 8344;
	private Messenger			messenger;

	public VideoGenerationService() {
		// The handler is built in the constructor with no Looper argument, so it binds to the
		// thread that creates the service.
		messenger = new Messenger(new IncomingMessageHandler(this));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder, so all clients post to the one handler.
		return messenger.getBinder();
	}

	private void encode(int facesCount, String facesFolder, String frameMasksFolder, String videoPath,
			String xmlDataPath, String outputFolder, float xOffset, float yOffset, float elvesScaleRatio,
			String hisName, String herName) {
		Log.d(getClass().getSimpleName(), "xOffset : " + xOffset);
		Log.d(getClass().getSimpleName(), "yOffset : " + yOffset);
		Log.d(getClass().getSimpleName(), "elvesScaleRatio : " + elvesScaleRatio);
		// Passing this as the first argument makes the service receive the task's progress, finish
		// and failure callbacks.
		new EncodeTask(this, getApplicationContext(), facesFolder, frameMasksFolder, videoPath, xmlDataPath,
				facesCount, outputFolder, xOffset, yOffset, elvesScaleRatio, hisName, herName).execute();
	}

	private ResultReceiver	receiver;
	/**
	 * Holds the Messenger of the most recent request only; a new request overwrites it, so
	 * callbacks from an earlier task are sent to the newest client.
	 */
	private Messenger		replyTo;

	@Override
	public void onEncodeFinished(String url) {
		if (replyTo != null) {
			Message resp = Message.obtain(null, 2);
			Bundle bResp = new Bundle();
			bResp.putString("url", url);
			resp.setData(bResp);
			try {
				replyTo.send(resp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// The media scan broadcast is sent even when no client is stored, treating url as a local
		// file path.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(url);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	@Override
	public void onEncodeProgress(float progress) {
		if (replyTo != null) {
			Message resp = Message.obtain(null, 1);
			Bundle bResp = new Bundle();
			// Progress is divided by 100 before sending, so a value of 45 reaches the client as
			// 0.45.
			bResp.putFloat("progress", progress / 100f);
			resp.setData(bResp);
			try {
				replyTo.send(resp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void startEncoding(Messenger replyTo, int facesCount, String facesFolder, String frameMasksFolder,
			String videoPath, String xmlDataPath, String outputFolder, float xOffset, float yOffset,
			float elvesScaleRatio, String hisName, String herName) {
		// Stored before the task starts so the task's first callback already has a client to reply
		// to.
		this.replyTo = replyTo;
		encode(facesCount, facesFolder, frameMasksFolder, videoPath, xmlDataPath, outputFolder, xOffset, yOffset,
				elvesScaleRatio, hisName, herName);
	}

	@Override
	public void onEncodeFailed() {
		if (replyTo != null) {
			// A failure carries no details, only code 3 with an empty Bundle.
			Message resp = Message.obtain(null, 3);
			Bundle bResp = new Bundle();
			resp.setData(bResp);
			try {
				replyTo.send(resp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
