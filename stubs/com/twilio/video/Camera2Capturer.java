// Stand-in for Twilio Video's Camera2Capturer: names the camera in use and switches between the
// cameras tvi.webrtc.Camera2Enumerator names; no device is opened.
package com.twilio.video;

import android.content.Context;

import java.util.Arrays;

import tvi.webrtc.Camera2Enumerator;

public class Camera2Capturer {

    private final Camera2Enumerator enumerator;
    private String cameraId;

    public Camera2Capturer(Context context, String cameraId) {
        this.enumerator = new Camera2Enumerator(context);
        this.cameraId = checkCamera(cameraId);
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String cameraId) {
        this.cameraId = checkCamera(cameraId);
    }

    private String checkCamera(String cameraId) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraId)) {
            throw new IllegalArgumentException("No camera named " + cameraId);
        }
        return cameraId;
    }
}
