/*
 * Runs the anonymous chat session for a screen that is both an RxAppCompatActivity and a
 * ChattingView: it starts matching, reacts to push broadcasts that the screen passes in, and sends
 * outgoing text and media. Matching runs in a fixed order: verifyAttestation clears the view and
 * shows the gender dialog, the chosen genders go to the connect request, and a later CONNECT push
 * moves the view to CHATTING. Each outgoing message is added to the view first and then handed to
 * ChattingManager, with the view's refresh callback given for both outcomes. The partner token in
 * SessionInfo is shared state: it gates sending and disconnect handling, and it is cleared on
 * disconnect. The imageTimeout flag carries the timed or normal choice from the crop call to
 * sendImage.
 */
package kr.pelvara.common

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.io.File
import java.security.SecureRandom
import java.util.Date
import kr.pelvara.common.audio.AudioRecordDialog
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.bus.event.UserBlockEvent
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.http.ConnectForm
import kr.pelvara.common.chatting.http.DisconnectForm
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.country.CountryDto
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.NoticeFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.safety.AttestKeyDto
import kr.pelvara.common.safety.AttestVerifyRequest
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.FileManager
import kr.pelvara.common.util.SrPreference
import kr.pelvara.common.util.bindToLifeCycle
import kr.pelvara.common.util.isAvailablePlayStore
import kr.pelvara.common.util.processNoAlert
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.widget.GenderSelectFragment
import kr.pelvara.common.widget.ReportDialogFragment

class ChattingController {

    /**
     * Set by cropNormalImage and cropTimeoutImage before the crop screen opens, and read as the
     * default of sendImage's timeout parameter, so an image cropped through cropTimeoutImage is
     * sent as a timed image unless the caller passes timeout explicitly.
     */
    private var imageTimeout = false

    /**
     * Both fields point at the same object, because each constructor accepts only a screen that is
     * both an activity and a ChattingView.
     */
    private val activity: RxAppCompatActivity
    private val chatView: ChattingView

    constructor(activity: ChattingActivity) {
        this.activity = activity
        chatView = activity
    }

    constructor(activity: RoomActivity) {
        this.activity = activity
        chatView = activity
    }

    //StartConnect
    private fun sendConnectRequest(gender: Gender, preferGender: Gender) {
        val form = ConnectForm(gender.name, preferGender.name)
        ApiClient.getChattingApi().connectChat(form).processWithProgress(
            activity,
            {
                chatView.setChattingState(ChattingActivity.ChattingState.WAITING)
            },
            {
                chatView.setChattingState(ChattingActivity.ChattingState.DISCONNECT)
            }
        )
    }

    //ShowGenderSelect
    private fun showGenderSelectDialog() {
        // The dialog is added as a fragment with no container, and its listener dismisses it
        // before sending the connect request, so each selection sends one request.
        val genderSelect = GenderSelectFragment()
        genderSelect.setGenderChangeListener { gender, preferGender, dialog ->
            dialog.dismiss()
            sendConnectRequest(gender, preferGender)
        }
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.add(genderSelect, "GenderSelectDialog")
        transaction.commit()
    }

    /**
     * Used by the image, video and audio send paths before any message is built, so nothing is
     * shown or queued without a partner.
     */
    private fun checkLoggedIn(): Boolean {
        val otherToken = SessionInfo.getOtherToken()
        // A blank partner token is treated as having no partner; the caller gets false and a dialog
        // explains why.
        if (otherToken.isNullOrBlank()) {

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(ContextHolder.getString(StringRes.no_partner_title))
            builder.setMessage(ContextHolder.getString(StringRes.no_partner_message))
            builder.setPositiveButton(ContextHolder.getString(StringRes.confirm), null)

            builder.show()

            return false
        }
        return true
    }

    /**
     * Guidelines are shown, and a padding ratio of zero makes the crop window start over the whole
     * image. The crop result returns to the activity, not to this class, which is why the timed
     * choice travels in imageTimeout.
     */
    private fun cropImageForSend(uri: Uri) {
        val builder = CropImage.activity(uri)
        builder.setGuidelines(CropImageView.Guidelines.ON)
        builder.setActivityTitle(ContextHolder.getString(StringRes.crop_title))
        builder.setInitialCropWindowPaddingRatio(0.0f)
        builder.start(activity)
    }

    /**
     * The form reads the partner token and client type before SessionInfo.reset clears them, so
     * the order of these steps matters. The view switches to DISCONNECT at once, without waiting
     * for the server's reply.
     */
    fun disconnect(callback: () -> Unit) {
        chatView.hideTyping()
        val form = DisconnectForm(SessionInfo.getOtherToken(), SessionInfo.getOtherClientType())
        ApiClient.getChattingApi().disconnect(form).processNoAlert(activity, callback)
        chatView.setChattingState(ChattingActivity.ChattingState.DISCONNECT)
        SessionInfo.reset()
    }

    /**
     * Same steps as disconnect, except that the view's chatting state is left unchanged. The token
     * is again read before the reset.
     */
    fun disconnectSilently(callback: () -> Unit) {
        chatView.hideTyping()
        val form = DisconnectForm(SessionInfo.getOtherToken(), SessionInfo.getOtherClientType())
        ApiClient.getChattingApi().disconnect(form).processNoAlert(activity, { callback() })
        SessionInfo.reset()
    }

    /**
     * Dispatches by comparing the action with FcmType names. After the branch, onRoomUpdated runs
     * if the DTO belongs to the current room, and talk types trigger a read receipt. The early
     * returns in the DISCONNECT and NOTICE branches skip both of those steps.
     */
    fun onFcmReceived(action: String, intent: Intent) {
        Log.i("message received", "type: $action")
        // The service's "UNKNOWN" broadcast carries no DTO; an empty one stands in for it.
        val dto = (intent.getSerializableExtra("fcmDto") ?: AbstractFcmDto()) as AbstractFcmDto
        if (action == FcmType.CONNECT.name) {
            chatView.clearMessages()
            chatView.addMessage(dto.chatMessage)
            chatView.setChattingState(ChattingActivity.ChattingState.CHATTING)
            chatView.onConnected()
            // The CONNECT payload must be a ConnectFcmDto, otherwise this cast throws.
            chatView.setConnectInfo(dto as ConnectFcmDto)
            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The 10 ms vibration fires only when the ringer is not silent and the
            // do.not.vibration preference is off. Vibrate-only ringer mode still counts as not
            // silent.
            val vibration = !SrPreference.getBoolean("do.not.vibration", false)
            if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT && vibration) {
                val vib = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vib.vibrate(10L)
            }
        } else if (action == FcmType.DISCONNECT.name) {
            // A disconnect that arrives when no partner token is held means the session is already
            // reset, so it is ignored rather than adding a second disconnect marker.
            if (SessionInfo.getOtherToken().isNullOrBlank()) {
                return
            }
            // Clearing the partner here makes a repeated DISCONNECT push hit the early return
            // above.
            SessionInfo.setDefaultOtherToken(null)
            SessionInfo.setDefaultOtherClientType(null)
            chatView.hideTyping()
            val msg = Message(null, Message.MessageType.DISCONNECT, null, null, true, false, false, null, 0L, null)
            // The marker is dated one millisecond before the server's disconnect message (for
            // example 1000 becomes 999), so ordering by sentAt puts the marker first. The !!
            // requires the pushed message to carry sentAt.
            msg.sentAt = Date(dto.chatMessage.sentAt!!.time - 1L)
            chatView.addMessage(msg)
            chatView.addMessage(dto.chatMessage)
            chatView.setChattingState(ChattingActivity.ChattingState.DISCONNECT)
            chatView.onDisconnected()
        } else if (action == FcmType.MESSAGE.name
            || action == FcmType.IMAGE_MESSAGE.name
            || action == FcmType.IMAGE_TIMEOUT_MESSAGE.name
            || action == FcmType.VIDEO_MESSAGE.name
            || action == FcmType.AUDIO_MESSAGE.name
            || action == FcmType.FACETALK_MESSAGE.name
            || action == FcmType.VOICETALK_MESSAGE.name
        ) {
            // Messages for another room are not shown, but they still reach the read-receipt step
            // at the end.
            if (chatView.isCurrentRoom(dto.roomId)) {
                chatView.hideTyping()
                chatView.addMessage(dto.chatMessage)
            }
        } else if (action == FcmType.TYPING.name) {
            if (chatView.isCurrentRoom(dto.roomId)) {
                // The TYPING payload must be a TypingFcmDto; its message becomes the typing
                // indicator text.
                chatView.showTyping((dto as TypingFcmDto).message)
            }
        } else if (action == FcmType.NOTICE.name) {
            // A notice for the current room returns at once. Any other notice, including one with
            // no room, fetches the country again and is shown only when that country code equals
            // the notice's code.
            if (dto.roomId != null && chatView.isCurrentRoom(dto.roomId)) {
                return
            }
            ApiClient.getChattingApi().getCountry().bindToLifeCycle(activity).processNoAlert(activity, { country: CountryDto ->
                if ((dto as NoticeFcmDto).countryCode == country.countryCode) {
                    chatView.addMessage(dto.chatMessage)
                }
            })
        } else if (action == FcmType.READ_MESSAGE.name) {
            // read receipts need no handling here
        } else if (action == FcmType.ROOM_ALLOW.name) {
            // Posts the allowed room id and then a block event with no data, to whichever
            // listeners are registered on the bus.
            EventBus.getInstance().post(RoomAllowEvent(dto.roomId))
            EventBus.getInstance().post(UserBlockEvent())
        } else if (action == "UNKNOWN") {
            chatView.hideTyping()
            val unknownMsg = Message(null, Message.MessageType.UNKNOWN, null, Date(), true, false, false, null, 0L, null)
            chatView.addMessage(unknownMsg)
        }
        // Reached by every branch that did not return, including READ_MESSAGE and unmatched
        // actions, whenever the DTO's room is the current one.
        if (dto != null && chatView.isCurrentRoom(dto.roomId)) {
            chatView.onRoomUpdated()
        }
        // Finds the enum by name. An action that matches no FcmType leaves type null, so no read
        // receipt is sent.
        var type: FcmType? = null
        for (item in FcmType.values()) {
            if (item.name == action) {
                type = item
                break
            }
        }
        if (type != null && type.isTalkType()) {
            ChattingManager.instance.sendRead(activity)
        }
    }

    /**
     * Starts a new matching round. Without a push token it returns before the temp files are
     * deleted and before the gender dialog appears, so matching cannot start.
     */
    fun verifyAttestation() {
        chatView.clearMessages()
        val instanceId = FirebaseInstanceId.getInstance()
        val token = instanceId.token
        if (token.isNullOrBlank()) {
            return
        }
        val verified = SrPreference.getBoolean("attest.verified", false)
        // Attestation runs only when the Play Store is available and the verified flag is still
        // false, so a successful run is not repeated.
        if (activity.isAvailablePlayStore() && !verified) {
            val safetyNetAuth = ApiClient.getChattingApi().getRanchatUser().flatMap(Function<RanchatUserDto, ObservableSource<out AttestKeyDto>> {
                // Only users who have neither completed nor need authentication are attested.
                // Every other user maps to an empty stream, which emits nothing.
                if (!it.completeAuth && !it.needAuth) {
                    return@Function ApiClient.getChattingApi().getAttestKey()
                        .doOnNext(Consumer<AttestKeyDto> {
                            // A fresh 16-byte random challenge is drawn for each attempt, and the
                            // same bytes are passed to attestation and later sent, Base64-encoded
                            // as attestation reports its nonce, so both come from this one array.
                            val sr = SecureRandom()
                            val challenge = ByteArray(16)
                            sr.nextBytes(challenge)
                            // The server-supplied key is passed to SafetyNet as the API key,
                            // together with the random challenge as the nonce.
                            SafetyNet.getClient(activity).attest(challenge, it.key)
                                .addOnSuccessListener(OnSuccessListener<SafetyNetApi.AttestationResponse> {
                                    // jwsResult is the signed attestation statement. It is paired
                                    // with the Base64 challenge to form the verify request.
                                    val signature = it.jwsResult
                                    val response = Base64.encodeToString(challenge, Base64.NO_WRAP)
                                    val request = AttestVerifyRequest(response, signature)
                                    ApiClient.getChattingApi().verifyAttest(request).processNoAlert(activity, null, {
                                        SrPreference.putBoolean("attest.verified", false)
                                    })
                                })
                                .addOnFailureListener(object : OnFailureListener {
                                    override fun onFailure(exception: Exception) {
                                        SrPreference.putBoolean("attest.verified", false)
                                    }
                                })
                        })
                }
                return@Function Observable.empty()
            })
            // The verified flag is written as soon as the chain is built, before the attestation
            // request runs; a failed fetch, attestation or verification resets it to false, so a
            // later call retries.
            SrPreference.putBoolean("attest.verified", true)
            safetyNetAuth.bindToLifeCycle(activity).processNoAlert(activity, null, {
                SrPreference.putBoolean("attest.verified", false)
            })
        }
        FileManager.deleteTempFiles()
        showGenderSelectDialog()
    }

    fun showReportDialog() {
        // Does nothing when no partner user id is held. The id becomes the report target as a
        // Long.
        val userId = SessionInfo.getOtherUserId()
        if (userId != null) {
            val reportDialog = ReportDialogFragment()
            reportDialog.targetId = userId.toLong()
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.add(reportDialog, "reportDialog")
            transaction.commit()
        }
    }

    /**
     * Unlike the image, video and audio paths, this skips checkLoggedIn. The room name travels in
     * the message's last constructor argument.
     */
    fun sendFaceTalkMessage(twilioRoomName: String) {
        val msg = Message(
            null, Message.MessageType.ME_FACE_TALK, null,
            Date(), true, false, false, null, 0L,
            twilioRoomName
        )
        chatView.addMessage(msg)
        ChattingManager.instance.sendFaceTalk(activity, msg, chatView.getRefreshCallback(), chatView.getRefreshCallback())
    }

    /**
     * The default timeout is the flag left by the last crop call, read at the moment sendImage is
     * called.
     */
    fun sendImage(entity: MediaEntity, timeout: Boolean = imageTimeout) {
        val action: () -> Unit = {
            if (entity.isGif && entity.file.length() > 5 * 1024 * 1024) {
                Toast.makeText(activity, StringRes.gif_too_large, Toast.LENGTH_SHORT).show()
            } else if (checkLoggedIn()) {
                val msg = Message(
                    null,
                    if (timeout) Message.MessageType.ME_IMAGE_TIME_OUT else Message.MessageType.ME_IMAGE,
                    entity,
                    Date(), true, false, false, null, 0L, null
                )
                if (timeout) {
                    // A timed image carries a timeout of 10,000 ms, set before the message is
                    // shown and sent.
                    msg.timeout = 10000L
                }
                chatView.addMessage(msg)
                ChattingManager.instance.sendImage(activity, msg, timeout, chatView.getRefreshCallback(), chatView.getRefreshCallback())
            }
        }

        // Only GIFs ask for confirmation; other images go straight to the size and partner checks.
        if (entity.isGif) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(StringRes.send_gif_title)
            builder.setMessage(StringRes.send_gif_message)
            builder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.send, { _, _ ->
                action()
            }).show()
        } else {
            action()
        }
    }


    fun sendTextMessage(message: String) {
        if (message.isNotBlank() && !SessionInfo.getOtherToken().isNullOrBlank()) {
            // The length limit of 2000 applies to the trimmed text, and the trimmed text is what
            // is sent; blank input or a missing partner token is ignored with no message.
            if (message.trim().length > 2000) {
                Toast.makeText(activity, StringRes.message_too_long, Toast.LENGTH_SHORT).show()
                return
            }
            val txt = Message(message.trim(), Message.MessageType.ME_TEXT, null, Date(), true, false, false, null, 0L, null)
            chatView.addMessage(txt)
            ChattingManager.instance.sendChat(activity, txt, null, null, chatView.getRefreshCallback(), chatView.getRefreshCallback())
            // The input is cleared only after a message is queued, so text rejected for length
            // stays in the input for editing.
            chatView.clearInput()
        }
    }

    fun sendVideo(entity: MediaEntity) {
        // The limit is 30 * 1024 * 1024 = 31,457,280 bytes, checked before the partner check.
        // Every video that passes asks for confirmation.
        if (entity.file.length() > 30 * 1024 * 1024) {
            Toast.makeText(activity, StringRes.video_too_large, Toast.LENGTH_SHORT).show()
            return
        }
        if (checkLoggedIn()) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(StringRes.send_video_title)
            builder.setMessage(StringRes.send_video_message)
            builder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.send, { _, _ ->
                val msg = Message(null, Message.MessageType.ME_VIDEO, entity, Date(), true, false, false, null, 0L, null)
                chatView.addMessage(msg)
                // The message is built, shown and sent only when the user confirms; cancel leaves
                // nothing behind.
                ChattingManager.instance.sendVideo(activity, msg, chatView.getRefreshCallback(), chatView.getRefreshCallback())
            }).show()
        }
    }

    fun sendVoiceTalkMessage(twilioRoomName: String) {
        val msg = Message(
            null, Message.MessageType.ME_VOICE_TALK, null,
            Date(), true, false, false, null, 0L,
            twilioRoomName
        )
        chatView.addMessage(msg)
        // Same pattern as the face talk path: no partner check, and the refresh callback is given
        // for both outcomes.
        ChattingManager.instance.sendVoice(activity, msg, chatView.getRefreshCallback(), chatView.getRefreshCallback())
    }

    fun recordAudio() {
        // The partner check runs when a recording is handed back, not when the dialog opens. The
        // file is wrapped in a MediaEntity with media type VIDEO and sent as ME_AUDIO.
        val audioRecordDialog = AudioRecordDialog { file: File ->
            if (checkLoggedIn()) {
                val msg = Message(
                    null, Message.MessageType.ME_AUDIO,
                    MediaEntity(null, file.absolutePath, null, null, null, null, null, MediaEntity.MediaType.VIDEO, null, null),
                    Date(), true, false, false, null, 0L, null
                )
                chatView.addMessage(msg)
                ChattingManager.instance.sendAudio(activity, msg, chatView.getRefreshCallback(), chatView.getRefreshCallback())
            }
        }
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.add(audioRecordDialog, "AudioRecordDialog")
        transaction.commit()
    }

    fun cropNormalImage(imageUri: Uri) {
        // The flag is set before the crop screen opens, so the later sendImage call picks it up as
        // its default.
        imageTimeout = false
        cropImageForSend(imageUri)
    }

    fun cropTimeoutImage(imageUri: Uri) {
        // Same as cropNormalImage, but it marks the next image as timed, which gives it the 10,000
        // ms timeout.
        imageTimeout = true
        cropImageForSend(imageUri)
    }

}
