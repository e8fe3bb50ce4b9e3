/*
 * Runs a one-to-one video call. onCreate reads the token, room name and track flags from the
 * intent, routes audio to the speakerphone, starts a looping ringtone, builds local tracks from
 * the front camera and connects to the room. The room and participant listeners attach to the
 * remote participant, show its video in otherVideoView, and stop the ringtone through
 * hideStatusViews. A participant leaving, a RoomExitEvent or a confirmed back press finishes the
 * activity. onDestroy then releases the tracks, disconnects and restores the earlier audio
 * settings.
 */
package kr.pelvara.common.twilio

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.twilio.video.Camera2Capturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_twilio_video.*
import kr.pelvara.common.DrawableResources
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.RawResources
import kr.pelvara.common.StringRes
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomExitEvent
import kr.pelvara.common.common.SessionInfo
import tvi.webrtc.Camera2Enumerator
import java.io.IOException

class TwilioVideoActivity : RxAppCompatActivity() {

  /**
   * Reacts to room events on behalf of the activity; every path that ends the call goes through
   * finish().
   */
  private val roomListener = object : RoomListenerAdapter() {
    override fun onConnected(room: Room) {
      // Only the participant at index 0 gets the listener here; participants who join later get it
      // in onParticipantConnected.
      if (room.remoteParticipants != null && room.remoteParticipants.isNotEmpty()) {
        room.remoteParticipants[0].setListener(participantListener)
      }
    }

    override fun onReconnecting(room: Room, roomException: TwilioException) {
      showStatusText(StringRes.reconnecting)
    }

    override fun onReconnected(room: Room) {
      hideStatusViews()
    }

    override fun onParticipantConnected(room: Room, participant: RemoteParticipant) {
      participant.setListener(participantListener)
    }

    // The departure of any participant ends the call, and onDestroy does the cleanup.
    override fun onParticipantDisconnected(room: Room, participant: RemoteParticipant) {
      Toast.makeText(
          this@TwilioVideoActivity,
          getString(StringRes.participant_disconnected),
          Toast.LENGTH_SHORT
      ).show()
      finish()
    }
  }

  /**
   * When a remote video track is subscribed, the status text and ringtone are cleared and the
   * frames are drawn, mirrored, into otherVideoView.
   */
  private val participantListener = object : RemoteParticipantAdapter() {
    override fun onVideoTrackSubscribed(
      participant: RemoteParticipant, publication: RemoteVideoTrackPublication,
      videoTrack: RemoteVideoTrack
    ) {
      hideStatusViews()
      otherVideoView.setMirror(true)
      videoTrack.addSink(otherVideoView)
    }
  }

  /**
   * Created once and never rebuilt; hideStatusViews can call releasePlayer many times on this same
   * instance.
   */
  private val mediaPlayer = MediaPlayer()

  /**
   * Nullable, but connectToRoom asserts it with !!, so a missing extra throws when connecting.
   */
  private var accessToken: String? = null
  private lateinit var roomName: String

  private var room: Room? = null

  private var localAudioTrack: LocalAudioTrack? = null
  private var localVideoTrack: LocalVideoTrack? = null
  /**
   * Set in onCreate before any click listener is attached, so the button handlers can read it.
   */
  private lateinit var cameraCapturer: Camera2Capturer
  private lateinit var camera2Enumerator: Camera2Enumerator

  /**
   * These flags mirror the enabled state of the local tracks and pick the button icons.
   */
  private var videoEnabled = false
  private var audioEnabled = false
  /**
   * Becomes true after a click sets both layout weights to 0.5; the next click puts them back to
   * 1.
   */
  private var videoExpanded = false
  // The device's audio settings from before the call, put back in onDestroy.
  private var previousAudioMode = AudioManager.MODE_NORMAL
  private var previousSpeakerphoneOn = false

  /**
   * Asks before leaving; only the confirm button calls super.onBackPressed(), which closes the
   * activity. The exit button routes here too.
   */
  override fun onBackPressed() {
    AlertDialog.Builder(this)
        .setTitle(StringRes.exit_dialog_title)
        .setMessage(StringRes.exit_dialog_message)
        .setPositiveButton(StringRes.confirm) { _, _ -> super.onBackPressed() }
        .setNegativeButton(StringRes.cancel, null)
        .show()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_twilio_video)
    camera2Enumerator = Camera2Enumerator(this)
    // FLAG_SECURE blocks screenshots of the call, and FLAG_KEEP_SCREEN_ON stops the screen from
    // sleeping.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    hideSystemUi()
    textViewStrangerName.text = SessionInfo.getOtherNickname()
    startRingtone()

    // roomName is asserted non-null, so a missing room name throws here. Both enable flags default
    // to true.
    accessToken = intent.getStringExtra("twilio.access.token")
    roomName = intent.getStringExtra("twilio.room.name")!!
    videoEnabled = intent.getBooleanExtra("twilio.video.enabled", true)
    audioEnabled = intent.getBooleanExtra("twilio.audio.enabled", true)

    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Saved before any change so that onDestroy can put them back.
    previousAudioMode = audioManager.mode
    previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
    // Speakerphone plus communication mode sends call audio to the loudspeaker and not the
    // earpiece.
    audioManager.isSpeakerphoneOn = true
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

    /*
     * Create local audio and video tracks
     */
    localAudioTrack = LocalAudioTrack.create(this, audioEnabled)
    // getFrontCameraName throws if the device reports no front-facing camera.
    cameraCapturer = Camera2Capturer(this, getFrontCameraName())
    localVideoTrack =
        LocalVideoTrack.create(
            this, videoEnabled,
            cameraCapturer
        )
    // The local preview starts mirrored because the capturer starts on the front camera.
    localVideoTrack!!.addSink(meVideoView)
    meVideoView.setMirror(true)

    // Sets the icons from the initial state before the user taps anything.
    updateCameraButton()
    updateVideoButton()
    updateAudioButton()

    // Stays visible until a remote video track arrives or a reconnect finishes.
    showStatusText(StringRes.connecting)

    /*
     * Connect to room using provided name and access token
     */
    connectToRoom()

    // A RoomExitEvent posted elsewhere closes the call. bindToLifecycle ends the subscription with
    // the activity, so no finish() runs after destroy.
    EventBus
        .getInstance()
        .toObservable(RoomExitEvent::class.java)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(bindToLifecycle())
        .subscribe {
          finish()
        }

    imageViewExpand.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // Not expanded: meVideoView and layoutVideoViewWidthRatio both go from weight 1 to 0.5.
        // Expanded: both go back to 1.
        meVideoView.setLayoutParams(
            if (videoExpanded) {
              (meVideoView.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1F
              }
            } else {
              (meVideoView.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 0.5F
              }
            }
        )

        layoutVideoViewWidthRatio.setLayoutParams(
            if (videoExpanded) {
              (layoutVideoViewWidthRatio.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1F
              }
            } else {
              (layoutVideoViewWidthRatio.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 0.5F
              }
            }
        )

        videoExpanded = !videoExpanded
      }
    })

    layoutRoot.setOnTouchListener(object : View.OnTouchListener {
      override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Each touch event flips the controller between visible and gone. Returning false leaves
        // the event to normal view handling.
        val isControlVisible = layoutController.visibility == View.VISIBLE
        layoutController.visibility = if (isControlVisible) View.GONE else View.VISIBLE

        return false
      }
    })

    circleImageViewCamera.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // On the back camera it switches to the front one; on any other id it switches to the back
        // one.
        cameraCapturer.switchCamera(
            if (cameraCapturer.cameraId == getBackCameraName()) {
              getFrontCameraName()
            } else {
              getBackCameraName()
            }
        )

        // Mirroring stays on only for the front camera, matching how the preview is set up in
        // onCreate.
        meVideoView.setMirror(cameraCapturer.cameraId == getFrontCameraName())
        updateCameraButton()
      }
    })

    circleImageViewVideo.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // The state, the track and the icon change together, so they stay in step.
        videoEnabled = !videoEnabled
        localVideoTrack!!.enable(videoEnabled)
        updateVideoButton()
      }
    })

    circleImageViewAudio.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        audioEnabled = !audioEnabled
        localAudioTrack!!.enable(audioEnabled)
        updateAudioButton()
      }
    })

    circleImageViewExit.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        onBackPressed()
      }
    })
  }

  override fun onDestroy() {
    super.onDestroy()
    // Both tracks are always created in onCreate, so the !! assertions hold here. room is null
    // only if connectToRoom never ran.
    localAudioTrack!!.release()
    localVideoTrack!!.release()
    room?.disconnect()
    releasePlayer()
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
      mode = previousAudioMode
      isSpeakerphoneOn = previousSpeakerphoneOn
    }
  }

  /**
   * Shows the status message together with the other user's nickname.
   */
  private fun showStatusText(resId: Int) {
    textViewFaceTalkStatus.setText(resId)
    textViewStrangerName.visibility = View.VISIBLE
    textViewFaceTalkStatus.visibility = View.VISIBLE
  }

  private fun hideStatusViews() {
    textViewFaceTalkStatus.visibility = View.GONE
    textViewStrangerName.visibility = View.GONE
    // Hiding the status also ends the ringtone, so ringing stops once video arrives or a reconnect
    // succeeds.
    releasePlayer()
  }

  private fun startRingtone() {
    // Plays the bundled ringtone, looping, on the voice-call stream. Playback starts
    // asynchronously in onPrepared.
    val ringtoneAssetFileDescriptor = resources.openRawResourceFd(RawResources.ringtone)
    // The ringtone plays on the voice-call stream, in line with MODE_IN_COMMUNICATION.
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)

    mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
      override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        mediaPlayer.start()
      }
    })

    try {
      mediaPlayer.setDataSource(
          ringtoneAssetFileDescriptor.fileDescriptor, ringtoneAssetFileDescriptor.startOffset,
          ringtoneAssetFileDescriptor.length
      )
      // Preparing runs in the background; onPrepared turns on looping and starts playback.
      mediaPlayer.prepareAsync()
      // The descriptor is closed once the data source is set. If an IOException occurs the call
      // goes on with no ringtone.
      ringtoneAssetFileDescriptor.close()

    } catch (exception: IOException) {
    }
  }

  private fun connectToRoom() {
    // Publishes the local audio and video tracks under the given room name. Events come back
    // through roomListener.
    val connectOptions = ConnectOptions.Builder(accessToken!!).roomName(roomName)
        .audioTracks(listOf(localAudioTrack))
        .videoTracks(listOf(localVideoTrack))
        .build()

    room = Video.connect(this, connectOptions, roomListener)
  }

  private fun releasePlayer() {
    try {
      // A playing player is stopped; any player is released, which also ends a prepare still
      // running. Errors are ignored because this runs on every status hide.
      if (mediaPlayer.isPlaying) {
        mediaPlayer.stop()
      }
      mediaPlayer.release()
    } catch (exception: Exception) {
    }
  }

  /**
   * first() throws NoSuchElementException when no camera matches; the same holds for
   * getFrontCameraName.
   */
  private fun getBackCameraName() = camera2Enumerator.deviceNames
      .first { deviceName ->
        camera2Enumerator.isBackFacing(deviceName)
      }

  private fun getFrontCameraName() = camera2Enumerator.deviceNames
      .first { deviceName ->
        camera2Enumerator.isFrontFacing(deviceName)
      }

  private fun hideSystemUi() {
    // Hides the navigation bar in immersive mode; the flags are reapplied each time window focus
    // changes, such as after the exit dialog closes.
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    hideSystemUi()
  }

  private fun updateAudioButton() {
    circleImageViewAudio.setImageResource(
        if (audioEnabled) {
          DrawableResources.ic_mic_on
        } else {
          DrawableResources.ic_mic_off
        }
    )
  }

  private fun updateVideoButton() {
    circleImageViewVideo.setImageResource(
        if (videoEnabled) {
          DrawableResources.ic_video_on
        } else {
          DrawableResources.ic_video_off
        }
    )
  }

  private fun updateCameraButton() {
    // Any id other than the front camera's shows the back-camera icon.
    val cameraId = cameraCapturer.cameraId
    val frontCameraId = getFrontCameraName()

    circleImageViewCamera.setImageResource(
        if (cameraId == frontCameraId) {
          DrawableResources.ic_camera_front
        } else {
          DrawableResources.ic_camera_back
        }
    )
  }
}
