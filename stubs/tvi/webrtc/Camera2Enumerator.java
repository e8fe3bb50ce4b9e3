// Stand-in for tvi.webrtc.Camera2Enumerator (Twilio Video's WebRTC): names one back camera ("0") and
// one front camera ("1").
package tvi.webrtc;

import android.content.Context;

public class Camera2Enumerator {

    private static final String BACK = "0";
    private static final String FRONT = "1";

    public Camera2Enumerator(Context context) {
        if (context == null) {
            throw new NullPointerException("context is required");
        }
    }

    public String[] getDeviceNames() {
        // Fixed names, where WebRTC's enumerator lists the device's actual cameras.
        return new String[]{BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }
}
