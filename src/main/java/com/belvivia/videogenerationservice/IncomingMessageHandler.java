/*
 * Handles messages sent to SampleService's Messenger. A message with what 0 carries the encode
 * parameters in its data Bundle and starts encoding. The sender's replyTo Messenger is passed
 * along so that results are sent back to it. Other codes go to the Handler default.
 */
package com.belvivia.videogenerationservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class IncomingMessageHandler extends Handler {
     /**
      * Only the SampleService constructor sets this; handleMessage reads it for what 0 messages.
      */
     public SampleService service;

    public IncomingMessageHandler(SampleService service) {
        // Binds to the Looper of the thread that creates the handler.
        super();
        this.service = service;
    }

    public IncomingMessageHandler(Callback callback) {
        super(callback);

    }

    public IncomingMessageHandler(Looper looper) {
        super(looper);

    }

    public IncomingMessageHandler(Looper looper, Callback callback) {
        super(looper, callback);

    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Bundle data = msg.getData();
                Log.d("Encode" , "Incoming message : "+data.getInt("facesCount")+
                		data.getString("facesFolder")+
                		data.getString("frameMasksFolder")+
                		data.getString("videoPath")+
                		data.getString("xmlDataPath"));
                // A missing facesCount key reads as 0 and missing string keys read as null.
                service.startEncoding(msg.replyTo ,data.getInt("facesCount"),
                		data.getString("facesFolder"),
                		data.getString("frameMasksFolder"),
                		data.getString("videoPath"),
                		data.getString("xmlDataPath")
                		,data.getString("outputFolder"));
                break;

            default:
                super.handleMessage(msg);
        }
    }
}
