/*
 * Full-screen viewer that shows one image, loaded with Glide from a path passed in the intent, and
 * can close itself after a timeout. Once the image is ready and a timeout extra is present, a
 * Timer runs RemainSecondsTimerTask every second. That task reads and bumps elapsedSeconds and
 * stops the timer through the static accessors here. On destroy the timer is cancelled and Glide's
 * disk cache is cleared on an IO thread.
 */
package kr.pelvara.common.photo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.util.HashMap;
import java.util.Timer;

import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kr.pelvara.common.AnimIds;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;

/**
 * Activity for the large whole image.
 */
public final class PhotoViewActivity extends RxAppCompatActivity {

    private static final String PHOTO_PATH_KEY = "key.photo.path";
    private static final String TIMEOUT_KEY = "key.photo.timeout";
    public static final Companion Companion = new Companion(null);
    /**
     * Shared with RemainSecondsTimerTask, which cancels it when the countdown ends; a cancelled
     * Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Ticks counted so far, starting at 0; RemainSecondsTimerTask raises it by one on each tick.
     */
    private int elapsedSeconds;
    private HashMap viewCache;

    public static final String getPhotoPathKey() {
        return Companion.getPhotoPathKey();
    }

    public static final String getTimeoutKey() {
        return Companion.getTimeoutKey();
    }

    public static final Timer getTimer(PhotoViewActivity activity) {
        return activity.timer;
    }

    public static final int getElapsedSeconds(PhotoViewActivity activity) {
        return activity.elapsedSeconds;
    }

    public static final void setElapsedSeconds(PhotoViewActivity activity, int value) {
        activity.elapsedSeconds = value;
    }

    private final void startCountdown(long timeout) {
        // The timeout arrives in milliseconds and is cut to whole seconds, e.g. 5500 becomes 5.
        final int totalSeconds = (int) (timeout / 1000);
        Animation animation = AnimationUtils.loadAnimation(this, AnimIds.countdown);
        // The first tick runs at once, then one every 1000 ms; each tick replays the animation on
        // the countdown label.
        this.timer.schedule(new RemainSecondsTimerTask(this, animation, totalSeconds), 0L, 1000L);
    }

    /**
     * Looks up a view once and keeps it by id; a lookup that returns null is not remembered, so it
     * is tried again next time.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        if (this.viewCache.get(id) == null) {
            View view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return (View) this.viewCache.get(id);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent apps screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(LayoutIds.activity_photo_view);
        final String path = this.getIntent().getStringExtra(Companion.getPhotoPathKey());
        // The countdown starts from onResourceReady, so it never begins if the image fails to
        // load.
        Glide.with(this).load(path).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException exception,  Object model,  Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure as usual.
                return false;
            }

            @Override
            public boolean onResourceReady( Drawable resource,
                 Object model,  Target<Drawable> target,  DataSource dataSource,
                boolean isFirstResource) {
                // -1 is the default when no timeout extra was passed, and it means no countdown is
                // started.
                long timeout = PhotoViewActivity.this.getIntent().getLongExtra(PhotoViewActivity.Companion.getTimeoutKey(), -1L);
                if (timeout != -1L) {
                    PhotoViewActivity.this.startCountdown(timeout);
                }

                // False lets Glide put the drawable into the PhotoView itself.
                return false;
            }
        }).into((PhotoView) this.findViewCached(ViewIds.photoView));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown still running when the screen closes early.
        this.timer.cancel();
        // Glide's clearDiskCache must not run on the main thread, so it is handed to the IO
        // scheduler.
        Schedulers.io().scheduleDirect(ClearCacheTask.instance);
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getPhotoPathKey() {
            return PhotoViewActivity.PHOTO_PATH_KEY;
        }

        public final String getTimeoutKey() {
            return PhotoViewActivity.TIMEOUT_KEY;
        }

        public Companion( DefaultConstructorMarker marker) {
            this();
        }
    }
}
