// Stand-in for Twilio Video's RemoteAudioTrack: a remote participant's audio, which carries no sound here.
package com.twilio.video;

public class RemoteAudioTrack {

    RemoteAudioTrack() {
    }
}
