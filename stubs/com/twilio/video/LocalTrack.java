// Stand-in for what Twilio Video's local tracks share: a track that switches on and off until it is
// released.
package com.twilio.video;

public abstract class LocalTrack {

    private boolean enabled;
    boolean released;

    LocalTrack(boolean enabled) {
        this.enabled = enabled;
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
