// Stand-in for Twilio Video's RemoteVideoTrackPublication: a video track a remote participant publishes.
package com.twilio.video;

public class RemoteVideoTrackPublication {

    private final RemoteVideoTrack track;

    RemoteVideoTrackPublication(RemoteVideoTrack track) {
        this.track = track;
    }

    RemoteVideoTrack track() {
        return track;
    }
}
