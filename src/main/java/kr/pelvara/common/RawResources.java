package kr.pelvara.common;

/**
 * The raw resources the code names.
 */
public final class RawResources {
    /**
     * The constant drops the twilio_ prefix of the resource file name.
     */
    public static final int ringtone = R.raw.twilio_ringtone;
}
