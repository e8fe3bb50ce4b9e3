package kr.pelvara.common.common;

import android.provider.Settings;

/**
 * The app as Robolectric runs it (found by its name): the host gives the device the ANDROID_ID
 * that a phone has and Robolectric leaves unset.
 */
public class TestRanchatApplication extends RanchatApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
