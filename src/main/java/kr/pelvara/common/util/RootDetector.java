package kr.pelvara.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import kr.pelvara.common.common.ContextHolder;

public class RootDetector {
    /**
     * Concatenating with "" turns the directory File into its path string.
     */
    private static final String externalStoragePath = "" + Environment.getExternalStorageDirectory();
    /**
     * These candidate paths are built under external storage, not the filesystem root.
     */
    private static final String[] suPaths = {externalStoragePath + "/system/bin/su",
            externalStoragePath + "/system/xbin/su", externalStoragePath + "/system/app/SuperUser.apk",
            externalStoragePath + "/data/data/com.noshufou.android.su"};

    private static boolean findSuBinary() {
        boolean found = false;
        try {
            Process process = Runtime.getRuntime().exec("find / -name su");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // If the search printed nothing yet, this returns false at once, without checking the
            // fixed paths.
            if (!reader.ready()) {
                return false;
            }
            // Only the first output line is checked, and a null line throws, which the catch below
            // swallows.
            found = reader.readLine().contains("/su");
        } catch (Exception ignore) {
        }

        // Falls back to the fixed path list only when the search found nothing.
        return found ? found : anyFileExists(suPaths);
    }

    private static boolean anyFileExists(String[] paths) {
        boolean found = false;
        for (String path : paths) {
            File file = new File(path);
            // A directory at one of these paths does not count; it must be a regular file.
            if (file.exists() && file.isFile()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isRooted() {
        // Once a check stored false, later calls return false without checking again.
        if (!SrPreference.getBoolean("rooting.device", true)) {
            return false;
        }

        try {
            // If starting su succeeds the device counts as rooted, and the stored flag is left
            // unchanged.
            Runtime.getRuntime().exec("su");
            return true;
        } catch (Exception e) {
            boolean isSuFound = findSuBinary();
            // Stores the result, so a false here disables every later check.
            SrPreference.putBoolean("rooting.device", isSuFound);

            return isSuFound;
        }
    }

    /**
     * 현재 vpn 연결 여부를 반환함.
     * @return Android SDK 버전이 Marshmallow 미만이면 false 반환
     */
    public static boolean isVpnConnected() {
        boolean connected = false;
        try {
            // getActiveNetwork needs API level M, so older devices always report no VPN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) ContextHolder.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                    connectivityManager.getActiveNetwork());
            // No active network, or no capabilities for it, counts as not connected.
            if (capabilities == null) {
                return false;
            }

            connected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN); // vpn 연결 여부 여기서 확인함.
        } catch (Exception ignore) {
        }
        return connected;
    }
}
