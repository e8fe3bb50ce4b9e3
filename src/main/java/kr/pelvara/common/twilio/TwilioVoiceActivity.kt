/*
 * Runs a voice call in a Twilio Video room whose token and room name arrive as intent extras.
 * onCreate saves the device's audio mode and speakerphone state, routes audio to the earpiece in
 * communication mode, creates the microphone track, starts a looping ringtone and connects.
 * RoomListener attaches AudioTrackListener to remote participants. Once a remote audio track is
 * subscribed, the status text is hidden and the ringtone player released. Between onResume and
 * onPause the proximity sensor shows a black overlay while something is near, and onDestroy
 * releases the track, room and player and restores the saved audio settings.
 */
package kr.pelvara.common.twilio

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import kotlinx.android.synthetic.main.activity_twilio_voice.*
import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomExitEvent
import kr.pelvara.common.common.SessionInfo

/**
 * 보이스 채팅
 */
class TwilioVoiceActivity : RxAppCompatActivity(), SensorEventListener {

    /**
     * Assigned in connectToRoom during onCreate and disconnected in onDestroy.
     */
    private var room: Room? = null
    /**
     * connectToRoom asserts this is non-null, so a missing extra throws there.
     */
    private var accessToken: String? = null
    private lateinit var roomName: String
    /**
     * Created before connectToRoom so it can be published in the connect options; microButton
     * flips its enabled state and onDestroy releases it.
     */
    private var localAudioTrack: LocalAudioTrack? = null

    // room 입장, 퇴장 처리
    private val roomListener = RoomListener()

    // 상대가 말한거 받아오기
    private val trackListener = AudioTrackListener()
    /**
     * The one player for the whole activity; after releasePlayer runs it is never recreated, so a
     * later showStatusText cannot bring the ringtone back.
     */
    private val mediaPlayer = MediaPlayer()
    // The device's audio settings from before the call, put back in onDestroy.
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false

    /**
     * Both the back key and closeButton come here; only the positive button reaches
     * super.onBackPressed and finishes, while cancel just dismisses the dialog.
     */
    override fun onBackPressed() {
        // 정말 나갈건지 컨펌 받아보고
        // 맞다면 아래의 super.onBackPressed 를 호출
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.twilio_voice_chat_dialog_title)
        builder.setMessage(R.string.twilio_voice_chat_dialog_message)
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener {
                _, _ -> super.onBackPressed()
        }).setNegativeButton(R.string.cancel, null).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twilio_voice)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // full screen 모드로 동작
        applyImmersiveMode()

        // 음성 챗팅 시작하기 위해 전달받은 토큰 및 방 이름을 가져온다
        accessToken = intent.getStringExtra("twilio.access.token")
        // A missing room name extra throws here, before any audio setting has been changed.
        roomName = intent.getStringExtra("twilio.room.name")!!
        textViewStrangerName.text = SessionInfo.getOtherNickname()
        // 스피커폰을 활성화할 것인지, 아닌지
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Read before the two assignments below, otherwise onDestroy would restore the call's own
        // values instead of the device's.
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        // The call starts on the earpiece in communication mode. The speaker button toggles
        // speakerphone and sets communication mode again.
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // The true argument creates the track already enabled, so the microphone is live as soon
        // as the room connects.
        localAudioTrack = LocalAudioTrack.create(this, true)


        // Started before connecting so the ringtone plays while waiting for the other side.
        prepareRingtone()
        showStatusText(R.string.twilio_voice_status_connecting)
        connectToRoom()

        // 통화 종료 신호를 받으면 Activity 를 종료해야해서 이벤트 버스를 이용
        EventBus.getInstance().toObservable(RoomExitEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            // 종료 신호를 받으면 Activity 종료
            .subscribe(Consumer<RoomExitEvent> {
                // finish leads to onDestroy, which does the cleanup; bindToLifecycle disposes this
                // subscription when the activity goes away.
                finish()
            })



        microButton.setOnClickListener {

            // The new state is read back after the toggle, so the icon shows the state now in
            // force, e.g. enabled true becomes false and the off icon is set.
            localAudioTrack!!.enable(!localAudioTrack!!.isEnabled)
            microButton.setImageResource(

                if (localAudioTrack!!.isEnabled) {
                    R.drawable.ic_chat_mike_on
                } else {
                    R.drawable.ic_chat_mike_off
                }
            )
        }

        // 스피커폰 켜기/끄기
        speakerButton.setOnClickListener {

            // Uses the audioManager captured in onCreate; communication mode is set again on each
            // press.
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            speakerButton.setImageResource(

                if (audioManager.isSpeakerphoneOn) {
                    R.drawable.ic_chat_speaker_on
                } else {
                    R.drawable.ic_chat_speaker_off
                }
            )
        }

        closeButton.setOnClickListener {
            onBackPressed()
        }

        // Giving the overlay a click listener makes it take taps itself rather than pass them to
        // views behind it.
        viewBlack.setOnClickListener(NoOpClickListener)
    }

    /**
     * The local track, the room connection and the ringtone player are all released here, and the
     * audio settings put back, whether the activity ends by exit confirmation, participant
     * disconnect or RoomExitEvent.
     */
    override fun onDestroy() {
        super.onDestroy()
        localAudioTrack?.release()
        room?.disconnect()
        releasePlayer()
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            mode = previousAudioMode
            isSpeakerphoneOn = previousSpeakerphoneOn
        }
    }

    override fun onPause() {
        super.onPause()
        val sensorManager =
            getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Removes this listener from every sensor, pairing with the registration in onResume, so
        // the overlay is not updated while paused.
        sensorManager.unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager != null) {
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

            // SENSOR_DELAY_UI sets the rate at which proximity readings arrive.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {

        val sensor = event.sensor

        if (sensor.type == Sensor.TYPE_PROXIMITY) {

            // Only a reading of exactly 0 counts as near: 0.0 shows the black overlay, and any
            // other value such as 5.0 hides it.
            if (event.values[0] != 0f) {
                viewBlack.visibility = View.GONE
            } else {
                viewBlack.visibility = View.VISIBLE
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Also releases the ringtone player, so the first call here ends the ringtone for good.
     */
    private fun hideStatusText() {
        textViewVoiceTalkStatus.visibility = View.INVISIBLE
        releasePlayer()
    }
    /**
     * Changes only the text, the ringtone is not touched.
     */
    private fun showStatusText(messageId: Int) {
        textViewVoiceTalkStatus.visibility = View.VISIBLE
        textViewVoiceTalkStatus.setText(messageId)
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, e.g. after the exit dialog closes, so the immersive flags
        // are set again.
        applyImmersiveMode()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun applyImmersiveMode() {
        if (Build.VERSION.SDK_INT in 16..18) {
            this.window.decorView.systemUiVisibility = 8
        } else if (Build.VERSION.SDK_INT >= 19) {
            // Sticky immersive mode hides the navigation bar, and bars the user swipes in hide
            // again by themselves.
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Prepare ringtone for when participant has not yet joined
     */
    private fun prepareRingtone() {
        // A raw resource is read through a descriptor plus offset and length, which are passed on
        // to setDataSource.
        val ringtoneAssetFileDescriptor = this.resources.openRawResourceFd(R.raw.twilio_ringtone)
        // The voice call stream makes the ringtone follow call routing, earpiece unless
        // speakerphone is on.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
        // prepareAsync returns before the player is ready, so looping and start wait for this
        // callback.
        mediaPlayer.setOnPreparedListener {
            mediaPlayer.isLooping = true
            mediaPlayer.start()
        }
        try {
            mediaPlayer.setDataSource(
                ringtoneAssetFileDescriptor.fileDescriptor,
                ringtoneAssetFileDescriptor.startOffset,
                ringtoneAssetFileDescriptor.length
            )
            mediaPlayer.prepareAsync()
            ringtoneAssetFileDescriptor.close()
        } catch (exception: IOException) {
            exception.printStackTrace()
        }
    }

    // 전달 받은 토큰을 기반으로 음성 채팅 서버에 접속합니다
    private fun connectToRoom() {
        // 접속을 위한 옵션을 설정해서 설정해서 connect 합니다
        val connectOptions = ConnectOptions.Builder(this.accessToken!!)
            .roomName(this.roomName)
            .audioTracks(listOf(localAudioTrack))
            .build()
        // Returns the Room at once; connection and participant events then arrive on roomListener.
        this.room = Video.connect(this, connectOptions, roomListener)
    }

    // 입장 및 퇴장 담당
    private inner class RoomListener : RoomListenerAdapter() {
        override fun onConnected(room: Room) {
            // Covers participants already in the room when connecting, and only the first one gets
            // trackListener; those who join later are handled in onParticipantConnected.
            if (!room.remoteParticipants.isNullOrEmpty()) {
                room.remoteParticipants[0].setListener(trackListener)
            }
        }


        override fun onParticipantConnected(room: Room, participant: RemoteParticipant) {
            participant.setListener(trackListener)
        }

        /**
         * Any participant leaving ends the call for this side.
         */
        override fun onParticipantDisconnected(room: Room, participant: RemoteParticipant) {
            Toast.makeText(this@TwilioVoiceActivity,
                getString(R.string.twilio_voice_participant_disconnected),
                Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onReconnected(room: Room) {
            // Calls releasePlayer again, which is harmless because its exceptions are swallowed.
            hideStatusText()
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            // Shows text only; the ringtone is not restarted.
            showStatusText(R.string.twilio_voice_status_reconnecting)
        }
    }

    // 상대방 음성을 받아오는 리스너
    private inner class AudioTrackListener : RemoteParticipantAdapter() {

        override fun onAudioTrackSubscribed(
            participant: RemoteParticipant,
            publication: RemoteAudioTrackPublication,
            audioTrack: RemoteAudioTrack
        ) {
            // The first subscribed remote audio track means the other side is heard, so the
            // waiting text and ringtone go away.
            hideStatusText()
        }
    }

    private fun releasePlayer() {
        try {
            // A playing player is stopped, and any player is released, which also ends a prepare
            // still running. Exceptions from a player that was already released are swallowed, so
            // this can run both from hideStatusText and onDestroy.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
        } catch (e: Exception) {
        }
    }

    /**
     * A single stateless instance, used only for the black overlay.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }


}
