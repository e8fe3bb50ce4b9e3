// Stand-in for Twilio Video's RemoteAudioTrackPublication: an audio track a remote participant publishes.
package com.twilio.video;

public class RemoteAudioTrackPublication {

    private final RemoteAudioTrack track;

    RemoteAudioTrackPublication(RemoteAudioTrack track) {
        this.track = track;
    }

    RemoteAudioTrack track() {
        return track;
    }
}
