package kr.pelvara.common.common;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

/**
 * The app as Robolectric runs it (found by its name): the host gives the device the ANDROID_ID
 * that a phone has and Robolectric leaves unset, and it attaches the app's content providers at the
 * start, as a phone does (Robolectric attaches them on first use, after a later test's start has
 * moved the app's cache folder; FileProvider and FileManager each keep the folder they first see).
 */
public class TestRanchatApplication extends RanchatApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate so start-up code reading ANDROID_ID sees a value.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Acquiring a client creates and attaches the provider. The client is closed at
                // once because only the attach matters.
                getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this only happens if the test setup is
            // broken.
            throw new IllegalStateException(e);
        }
        // Called last so the providers already hold the cache folder of this start.
        super.onCreate();
    }
}
