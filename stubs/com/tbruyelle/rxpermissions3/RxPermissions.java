// Stand-in for RxPermissions (com.tbruyelle.rxpermissions3): asks for runtime permissions and emits
// whether every one of them is granted.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "com.tbruyelle.rxpermissions3.RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * On subscription (on the main thread): emits true at once when every permission is granted;
     * otherwise asks for them (ActivityCompat.requestPermissions, through a fragment that gets the
     * answer), then emits whether every one is granted now. Then completes.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                if (allGranted(permissions)) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                RequestFragment fragment = new RequestFragment();
                fragment.callback = new Runnable() {
                    @Override
                    public void run() {
                        emitter.onNext(allGranted(permissions));
                        emitter.onComplete();
                    }
                };
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
                fragment.requestPermissions(permissions, REQUEST_CODE);
            }
        });
    }

    private boolean allGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Headless fragment that receives the answer to one request, then removes itself. */
    public static class RequestFragment extends Fragment {

        Runnable callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            Runnable done = callback;
            callback = null;
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (done != null) {
                done.run();
            }
        }
    }
}
