/*
 * Plays one audio file, given when the dialog is built, in a bottom sheet with a single button
 * that toggles play and stop. The current AudioState sits in audioStatus, and each click calls its
 * advance(). That call releases the state and installs the other one, whose constructor enters it
 * at once. IdleState shows the play icon. PlayingState shows the stop icon, prepares a MediaPlayer
 * asynchronously, starts a one-second ticker once the player is ready, and returns to idle when
 * playback ends. Views come from an id cache that is cleared with the view, and dismissing the
 * dialog releases the current state.
 */
package kr.pelvara.common.audio;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import kr.pelvara.common.DrawableResources;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.ViewIds;

public final class AudioPlayDialog extends kr.pelvara.common.widget.BottomSheetLayoutFragment {
    /**
     * Base for the two playback states. advance() frees this state's resources, and subclasses
     * call super first and only then build the next state, so the old player and ticker are gone
     * before the new state enters.
     */
    public abstract class AudioState
    {
        /** 상태 객체가 생성되면 바로 해당 상태로 진입 */
        public AudioState() { enterState(); }
        public void advance() { release(); }
        public abstract void enterState();
        public void release() {}
    }

    public final class IdleState extends AudioPlayDialog.AudioState
    {
        @Override
        public void enterState() {
            ImageButton button = (ImageButton) AudioPlayDialog.this.getCachedView(ViewIds.buttonRecord);
            button.setImageResource(DrawableResources.ic_play);
        }

        @Override
        public void advance() {
            super.advance();

            AudioPlayDialog.this.audioStatus = new AudioPlayDialog.PlayingState();
        }
    }

    public final class PlayingState extends AudioPlayDialog.AudioState
    {
        /**
         * Seconds shown on the next tick. Starting at 1 makes the first tick, which fires after
         * one second, show 00:01, then 00:02. Java runs this initializer after the base
         * constructor's enterState(), but the ticker only reads the value later.
         */
        private int position = 1;

        private MediaPlayer mediaPlayer;

        /**
         * Stays null until the player reports it is prepared, which is why release() checks it.
         */
        private Disposable timer;

        @Override
        public void release() {
            super.release();

            mediaPlayer.release();
            if (timer != null) {
                timer.dispose();
            }
        }

        @Override
        public void enterState() {
            ((TextView) AudioPlayDialog.this.getCachedView(ViewIds.textViewDescription)).setText("00:00");

            /**
             * 1초에 한번 동작하도록 Observable 생성
             */
            Observable observable = Observable.just(0).delay(1L, TimeUnit.SECONDS).repeat().observeOn(AndroidSchedulers.mainThread());


            ((ImageButton) AudioPlayDialog.this.getCachedView(ViewIds.buttonRecord)).setImageResource(DrawableResources.ic_stop);

            try
            {
                /**
                 * MediaPlayer 설정 (재생 설정)
                 */
                mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(audioPath);

                // prepareAsync() returns before preparation ends, so playback and the ticker start
                // only in onPrepared below.
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Ticks start only once the player is ready, so the time shown follows
                        // playback rather than preparation. At position 75, minute is 1 and second
                        // is 15, giving "01:15".
                        timer = observable.subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer t) {
                                /** 재생 시간 텍스트 업데이트 */
                                int minute = position/60;
                                int second = position%60;
                                TextView textViewDescription = (TextView) AudioPlayDialog.this.getCachedView(ViewIds.textViewDescription);
                                textViewDescription.setText(String.format("%02d:%02d", minute, second));
                                /** 재생 시간 증가 */
                                position++;
                            }
                        });

                        mediaPlayer.start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On natural end, advance() releases this player and ticker and switches
                        // to IdleState, which restores the play icon.
                        advance();
                    }
                });
            }
            catch (IOException e)
            {
                // On failure the stop icon stays and no ticker runs, and the next click still
                // advances back to idle.
                Log.e("AudioRecordDialog", "prepare() failed");
            }
        }

        @Override
        public void advance() {
            super.advance();

            AudioPlayDialog.this.audioStatus = new AudioPlayDialog.IdleState();
        }
    }

    private final String audioPath;
    /**
     * Replaced on every advance() and released on dismiss.
     */
    private AudioPlayDialog.AudioState audioStatus;
    private HashMap viewCache;

    public AudioPlayDialog(String audioPath) {
        super();

        this.audioPath = audioPath;
        setLayoutRes(LayoutIds.dialog_audio_play);
    }

    @Override
    public void onViewCreated(View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);

        audioStatus = new AudioPlayDialog.IdleState();
        audioStatus.enterState();

        ImageButton buttonRecord = (ImageButton) getCachedView(ViewIds.buttonRecord);
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clicks alternate Idle, Playing, Idle, and so on.
                audioStatus.advance();
            }
        });

        Button buttonClose = (Button) getCachedView(ViewIds.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Stops the player and ticker if playing. Idle's release() does nothing.
        audioStatus.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy. After clearing, the next lookups
        // fill the cache from the new view.
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        if(this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Looks up views by id and caches them. Returns null when getView() has no root view. A failed
     * lookup is also cached as null, so it is retried on each call.
     */
    public View getCachedView(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if(view == null) {
            view = getView();
            if(view == null) {
                return null;
            }

            view = view.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);

            return view;
        } else {
            return view;
        }
    }
}
