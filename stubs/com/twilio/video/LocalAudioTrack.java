// Stand-in for Twilio Video's LocalAudioTrack: the microphone track, which switches on and off but
// records nothing.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends LocalTrack {

    private LocalAudioTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        if (context == null) {
            throw new NullPointerException("context is required");
        }
        return new LocalAudioTrack(enabled);
    }
}
