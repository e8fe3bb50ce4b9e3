package kr.pelvara.common.twilio;

import androidx.annotation.Keep;

/**
 * Kept so enum names survive shrinking, since the value is sent to the server by name.
 */
@Keep
public enum TwilioRoomType {
    /**
     * Only FACETALK is used when a room is created here.
     */
    FACETALK, VOICETALK;
}
