// Stand-in for Twilio Video's LocalVideoTrack: the camera track, which switches on and off but
// captures no frames.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack extends LocalTrack {

    private final List<VideoView> sinks = new ArrayList<>();

    private LocalVideoTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, Camera2Capturer capturer) {
        if (context == null || capturer == null) {
            throw new NullPointerException("context and capturer are required");
        }
        return new LocalVideoTrack(enabled);
    }

    /** Adds a view the track renders into (the local preview). */
    public void addSink(VideoView videoView) {
        if (videoView != null && !released && !sinks.contains(videoView)) {
            sinks.add(videoView);
        }
    }

    @Override
    public void release() {
        super.release();
        sinks.clear();
    }
}
