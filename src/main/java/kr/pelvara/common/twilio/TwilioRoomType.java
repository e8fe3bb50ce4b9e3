package kr.pelvara.common.twilio;

import androidx.annotation.Keep;

/**
 * Kept so enum names survive shrinking, since the value is sent to the server by name.
 */
@Keep
public enum TwilioRoomType {
    /**
     * FACETALK rooms are created for video calls, VOICETALK rooms for voice calls.
     */
    FACETALK, VOICETALK;
}
