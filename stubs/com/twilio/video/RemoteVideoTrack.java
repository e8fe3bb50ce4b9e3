// Stand-in for Twilio Video's RemoteVideoTrack: a remote participant's video, which carries no frames here.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoTrack {

    private final List<VideoView> sinks = new ArrayList<>();

    RemoteVideoTrack() {
    }

    /** Adds a view the track renders into. */
    public void addSink(VideoView videoView) {
        if (videoView != null && !sinks.contains(videoView)) {
            sinks.add(videoView);
        }
    }
}
