/*
 * Sets up process-wide services at application start: Firebase and crash reporting, the shared
 * context, preferences, temp-file cleanup, the database, startup work and the default HTTPS
 * hostname verifier. Connection state is answered by a lifecycle monitor that it registers.
 */
package kr.pelvara.common.common;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import javax.net.ssl.HttpsURLConnection;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.entity.cache.DatabaseInitializer;
import kr.pelvara.common.util.FileManager;
import kr.pelvara.common.util.SrPreference;
import kr.pelvara.common.util.Startup;

import okhttp3.internal.tls.OkHostnameVerifier;

public class RanchatApplication extends Application {
    /**
     * The monitor exists from construction but only receives activity events once onCreate
     * registers it.
     */
    private ActivityLifecycleMonitor activityMonitor = new ActivityLifecycleMonitor();

    public boolean isDisconnected() {
        return !isConnected();
    }

    public boolean isConnected() {
        return activityMonitor.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come before the Crashlytics calls, which use the default Firebase app.
        FirebaseApp.initializeApp(this);

        // The context is set early because SessionInfo.getUniqueKey, used for the crash user id,
        // reads it when no key is stored yet.
        ContextHolder.setContext(this);
        SrPreference.init();
        FileManager.deleteTempFiles();

        registerActivityLifecycleCallbacks(activityMonitor);

        // 크래시 리포팅 수집
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Tags crash reports with the per-device unique key, which reads preferences and so must
        // come after SrPreference.init.
        FirebaseCrashlytics.getInstance().setUserId(SessionInfo.getUniqueKey() + "-" + getString(StringRes.crashUserIdSuffix));
        DatabaseInitializer.INSTANCE.initialize(this);
        Startup.init();
        // 기본 호스트 이름 검증기로 OkHttp 검증기 사용
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }
}
