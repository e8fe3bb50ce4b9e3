// Stand-in for Twilio Video's RemoteDataTrack: a type of RemoteParticipant.Listener's callbacks only.
package com.twilio.video;

public class RemoteDataTrack {

    RemoteDataTrack() {
    }
}
