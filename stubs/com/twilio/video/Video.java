// Stand-in for Twilio Video's Video (com.twilio:video-android): the entry point that joins a room.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Video {

    private Video() {
    }

    /**
     * Joins the room named in the options. The listener hears the outcome on the main thread, after
     * this returns.
     */
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        if (context == null || connectOptions == null || roomListener == null) {
            throw new NullPointerException("context, connectOptions and roomListener are required");
        }
        Room room = new Room(context, connectOptions, roomListener);
        room.connect();
        return room;
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
