/*
 * Records audio from the microphone in a bottom sheet, lets the user play the take back, and
 * passes the file to a callback on send. The record button advances audioStatus through
 * InitialState, RecordingState, RecordedState and PlaybackState, then back to RecordedState, and
 * PlaybackState also returns there when playback ends. Each state's constructor enters it
 * immediately, and advance() releases it before the next one is built, so the recorder, the player
 * and the one-second tickers are freed on every change and on dismiss. recordedFile is shared:
 * recording sets it, playback reads it, and send hands it on only if the file exists. Every state
 * sets the send button on entry, and only the recorded and playback states enable it.
 */
package kr.pelvara.common.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.DrawableResources;
import kr.pelvara.common.LayoutIds;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.ViewIds;

public final class AudioRecordDialog extends kr.pelvara.common.widget.BottomSheetLayoutFragment {
    /**
     * advance() releases this state. Subclasses call super first and then install the next state,
     * whose constructor runs enterState().
     */
    public abstract class RecordState
    {
        /** 상태 객체가 생성되면 바로 해당 상태로 진입 */
        public RecordState() { enterState(); }
        public void advance() { release(); }
        public abstract void enterState();
        public void release() {}
    }

    public final class InitialState extends AudioRecordDialog.RecordState
    {
        @Override
        public void enterState() {
            TextView textViewDescription = (TextView) AudioRecordDialog.this.getCachedView(ViewIds.textViewDescription);
            textViewDescription.setText(getString(StringRes.audio_record_description));

            setSendButtonEnabled(false);

            ImageButton buttonRecord = (ImageButton) AudioRecordDialog.this.getCachedView(ViewIds.buttonRecord);
            buttonRecord.setImageResource(DrawableResources.ic_record);
        }

        @Override
        public void advance() {
            super.advance();

            AudioRecordDialog.this.audioStatus = new AudioRecordDialog.RecordingState();
        }
    }

    public final class RecordingState extends AudioRecordDialog.RecordState
    {
        /**
         * Seconds shown on the next tick, starting at 1 so the first tick after one second reads
         * 00:01. The initializer runs after the base constructor's enterState(), before any tick
         * reads it.
         */
        private int duration = 1;

        private MediaRecorder recorder;

        /**
         * Stays null when prepare() or start() fails, because enterState() returns before
         * subscribing.
         */
        private Disposable timer;

        @Override
        public void release() {
            super.release();

            if (timer != null) {
                timer.dispose();
            }
            // MediaRecorder.stop() throws when no valid data was captured, for example after a
            // very short take. Catching here lets the state change continue, and the recorder is
            // released either way.
            try
            {
                recorder.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                recorder.release();
            }
        }

        @Override
        public void enterState() {
            TextView textViewDescription = (TextView) AudioRecordDialog.this.getCachedView(ViewIds.textViewDescription);
            textViewDescription.setText("00:00");

            setSendButtonEnabled(false);

            ImageButton buttonRecord = (ImageButton) AudioRecordDialog.this.getCachedView(ViewIds.buttonRecord);
            buttonRecord.setImageResource(DrawableResources.ic_stop);

            /**
             * 오디오 출력 파일 경로 생성
             */
            AudioRecordDialog.this.recordedFile = kr.pelvara.common.util.FileManager.createVideoFile();
            /**
             * MediaRecorder 설정 (녹음 설정)
             */
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder settings, and prepare() only after all of them.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setOutputFile(AudioRecordDialog.this.recordedFile.getPath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);

            try
            {
                /**
                 * 녹음 시작
                 */
                recorder.prepare();
                recorder.start();
            }
            catch (Exception e)
            {
                Log.e("AudioRecordDialog", "prepare() failed");
                Context context = AudioRecordDialog.this.getContext();
                kr.pelvara.common.util.ContextExtensionsKt.showToast(context, StringRes.audio_record_failed, Toast.LENGTH_SHORT);
                // Releasing here frees the recorder, while audioStatus stays RecordingState. The
                // return skips the ticker, and send stays disabled.
                release();
                return;
            }

            /**
             * 1초에 한번 동작하도록 Observable 생성
             */
            timer = Observable.just(0).delay(1L, TimeUnit.SECONDS).repeat().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer t) {
                    /** 녹음 시간 텍스트 업데이트 */
                    int minute = duration/60;
                    int second = duration%60;
                    TextView textViewDescription = (TextView) AudioRecordDialog.this.getCachedView(ViewIds.textViewDescription);
                    textViewDescription.setText(String.format("%02d:%02d", minute, second));
                    /** 녹음 시간 증가 */
                    duration++;
                }
            });
        }

        @Override
        public void advance() {
            // super.advance() stops and releases the recorder, which finishes the file before
            // RecordedState enables send.
            super.advance();

            AudioRecordDialog.this.audioStatus = new AudioRecordDialog.RecordedState();
        }
    }

    public final class RecordedState extends AudioRecordDialog.RecordState
    {
        @Override
        public void enterState() {
            ImageButton buttonRecord = (ImageButton) AudioRecordDialog.this.getCachedView(ViewIds.buttonRecord);
            buttonRecord.setImageResource(DrawableResources.ic_play);

            setSendButtonEnabled(true);
        }

        @Override
        public void advance() {
            super.advance();

            AudioRecordDialog.this.audioStatus = new AudioRecordDialog.PlaybackState();
        }
    }

    public final class PlaybackState extends AudioRecordDialog.RecordState
    {
        /**
         * Same counting as duration: the first tick, one second in, shows 00:01.
         */
        private int position = 1;

        private MediaPlayer mediaPlayer;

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
            TextView textViewDescription = (TextView) AudioRecordDialog.this.getCachedView(ViewIds.textViewDescription);
            textViewDescription.setText("00:00");

            setSendButtonEnabled(true);

            /**
             * 1초에 한번 동작하도록 Observable 생성
             */
            Observable observable = Observable.just(0).delay(1L, TimeUnit.SECONDS).repeat().observeOn(AndroidSchedulers.mainThread());
            // This ticker starts at once, before the player below is prepared, so the time shown
            // also covers preparation.
            timer = observable.subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer t) {
                    /** 재생 시간 텍스트 업데이트 */
                    int minute = position/60;
                    int second = position%60;
                    TextView textViewDescription = (TextView) AudioRecordDialog.this.getCachedView(ViewIds.textViewDescription);
                    textViewDescription.setText(String.format("%02d:%02d", minute, second));
                    /** 재생 시간 증가 */
                    position++;
                }
            });


            ImageButton buttonRecord = (ImageButton) AudioRecordDialog.this.getCachedView(ViewIds.buttonRecord);
            buttonRecord.setImageResource(DrawableResources.ic_stop);

            try
            {
                /**
                 * MediaPlayer 설정 (재생 설정)
                 */
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(AudioRecordDialog.this.recordedFile.getPath());
                // prepare() blocks until the player is ready or throws an IOException. Playback
                // itself starts in onPrepared.
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When playback ends, this returns to RecordedState and frees the player
                        // and ticker.
                        advance();
                    }
                });
            }
            catch (IOException e)
            {
                // On failure the ticker keeps running and the stop icon stays. The next click
                // still returns to RecordedState.
                Log.e("AudioRecordDialog", "prepare() failed");
            }
        }

        @Override
        public void advance() {
            super.advance();

            // Pressing stop during playback also returns to RecordedState, so the take can be
            // replayed or sent.
            AudioRecordDialog.this.audioStatus = new AudioRecordDialog.RecordedState();
        }
    }

    /**
     * Receives the recorded file only when send is pressed and the file exists.
     */
    private final Function1<File, Unit> onRecordListener;
    private AudioRecordDialog.RecordState audioStatus;
    /**
     * Written by RecordingState and read by PlaybackState and the send button.
     */
    private File recordedFile;
    private HashMap viewCache;

    public AudioRecordDialog(Function1<? super File, Unit> onRecordListener) {
        super();

        this.onRecordListener = (Function1<File, Unit>) onRecordListener;
        setLayoutRes(LayoutIds.dialog_audio_record);
    }

    @Override
    public void onViewCreated(View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);

        audioStatus = new AudioRecordDialog.InitialState();
        audioStatus.enterState();

        ImageButton buttonRecord = (ImageButton) getCachedView(ViewIds.buttonRecord);
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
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

        Button buttonSend = (Button) getCachedView(ViewIds.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Copies the field to a local, then checks for null and for a file on disk before
                // invoking the callback.
                File file = recordedFile;
                if (file != null && file.exists()) {
                    onRecordListener.invoke(file);
                }

                // Dismisses whether or not a file was sent, and onDismiss then releases the
                // current state.
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Frees whatever the current state holds: the recorder and its ticker, or the player and
        // its ticker.
        audioStatus.release();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy. Clearing them lets a new view fill
        // the cache again.
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        if(this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Caches views by id. Returns null when getView() gives no root view. Misses are stored as null, so
     * they are looked up again on later calls.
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

    /**
     * Looks up the send button through the view cache on each call.
     */
    private final void setSendButtonEnabled(boolean isEnabled)
    {
        Button buttonSend = (Button) getCachedView(ViewIds.buttonSend);
        buttonSend.setEnabled(isEnabled);
    }
}
