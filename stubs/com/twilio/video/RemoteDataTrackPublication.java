// Stand-in for Twilio Video's RemoteDataTrackPublication: a type of RemoteParticipant.Listener's callbacks only.
package com.twilio.video;

public class RemoteDataTrackPublication {

    RemoteDataTrackPublication() {
    }
}
