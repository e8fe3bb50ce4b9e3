/*
 * One tick of the photo countdown. Timer calls run on its own thread, and the work is posted to
 * the UI thread because it touches views. Each tick restarts the label's animation and counts the
 * tick in the activity's elapsedSeconds. It then either shows the remaining seconds or stops the
 * timer and closes the activity.
 */
package kr.pelvara.common.photo;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.TimerTask;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;

public final class RemainSecondsTimerTask extends TimerTask {
    final PhotoViewActivity activity;
    final Animation animation;
    final int totalSeconds;

    RemainSecondsTimerTask(PhotoViewActivity activity, Animation animation, int totalSeconds) {
        super();
        this.activity = activity;
        this.animation = animation;
        this.totalSeconds = totalSeconds;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                TextView remainView = (TextView) RemainSecondsTimerTask.this.activity
                    .findViewCached(ViewIds.textViewRemainSeconds);
                // Clearing first makes the animation restart from the beginning on every tick.
                remainView.clearAnimation();
                remainView = (TextView) RemainSecondsTimerTask.this.activity
                    .findViewCached(ViewIds.textViewRemainSeconds);
                remainView.startAnimation(RemainSecondsTimerTask.this.animation);
                final PhotoViewActivity owner = RemainSecondsTimerTask.this.activity;
                final int total = RemainSecondsTimerTask.this.totalSeconds;
                int elapsed = PhotoViewActivity.getElapsedSeconds(owner);
                PhotoViewActivity.setElapsedSeconds(owner, elapsed + 1);
                // Uses the count from before the increment: with totalSeconds 3 the label shows 3,
                // 2, 1 on the first three ticks and the fourth tick closes the screen; with 0 the
                // first tick closes it.
                int remaining = total - elapsed;
                if (remaining <= 0) {
                    // Cancelling stops further ticks before finish is called.
                    PhotoViewActivity.getTimer(RemainSecondsTimerTask.this.activity).purge();
                    PhotoViewActivity.getTimer(RemainSecondsTimerTask.this.activity).cancel();
                    RemainSecondsTimerTask.this.activity.finish();
                } else {
                    TextView label = (TextView) owner.findViewCached(
                        ViewIds.textViewRemainSeconds);
                    label.setVisibility(View.VISIBLE);
                    TextView secondsView = (TextView) owner.findViewCached(
                        ViewIds.textViewRemainSeconds);
                    String fmt = owner.getString(StringRes.seconds);
                    String text = String.format(fmt, remaining);
                    secondsView.setText(text);
                }

            }
        });
    }
}
