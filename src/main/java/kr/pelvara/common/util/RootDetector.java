package kr.pelvara.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import kr.pelvara.common.common.ContextHolder;

public class RootDetector {
    private static final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk",
            "/data/data/com.noshufou.android.su"};

    private static boolean findSuBinary() {
        boolean found = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("find / -name su");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only output the search has printed already is read; with none yet, the fixed paths
            // below decide. Only the first output line is checked.
            if (reader.ready()) {
                found = reader.readLine().contains("/su");
            }
        } catch (Exception ignore) {
        } finally {
            if (process != null) {
                process.destroy();
            }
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
        try {
            // If starting su succeeds the device counts as rooted, and the stored flag is left
            // unchanged. The started su is not needed beyond that.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception e) {
            // Once the search stored false, it is not run again; starting su above still is.
            if (!SrPreference.getBoolean("rooting.device", true)) {
                return false;
            }
            boolean isSuFound = findSuBinary();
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
