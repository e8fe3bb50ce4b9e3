// Stand-in for Twilio Video's LocalAudioTrack: the microphone track, which switches on and off but
// records nothing.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {

    private boolean enabled;
    private boolean released;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        if (context == null) {
            throw new NullPointerException("context is required");
        }
        return new LocalAudioTrack(enabled);
    }

    /** Switches the track on or off; a released track stays off. */
    public void enable(boolean enabled) {
        if (!released) {
            this.enabled = enabled;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void release() {
        released = true;
        enabled = false;
    }
}
