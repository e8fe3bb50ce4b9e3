// Stand-in for Twilio Video's ConnectOptions: the access token, room name and local tracks of a connect.
package com.twilio.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectOptions {

    private final String accessToken;
    private final String roomName;
    private final List<LocalAudioTrack> audioTracks;
    private final List<LocalVideoTrack> videoTracks;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        audioTracks = Collections.unmodifiableList(new ArrayList<>(builder.audioTracks));
        videoTracks = Collections.unmodifiableList(new ArrayList<>(builder.videoTracks));
    }

    String accessToken() {
        return accessToken;
    }

    String roomName() {
        return roomName;
    }

    List<LocalAudioTrack> audioTracks() {
        return audioTracks;
    }

    List<LocalVideoTrack> videoTracks() {
        return videoTracks;
    }

    public static class Builder {

        private final String accessToken;
        private String roomName;
        private final List<LocalAudioTrack> audioTracks = new ArrayList<>();
        private final List<LocalVideoTrack> videoTracks = new ArrayList<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        /** Null entries are skipped. */
        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks.clear();
            if (audioTracks != null) {
                for (LocalAudioTrack track : audioTracks) {
                    if (track != null) {
                        this.audioTracks.add(track);
                    }
                }
            }
            return this;
        }

        /** Null entries are skipped. */
        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks.clear();
            if (videoTracks != null) {
                for (LocalVideoTrack track : videoTracks) {
                    if (track != null) {
                        this.videoTracks.add(track);
                    }
                }
            }
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
