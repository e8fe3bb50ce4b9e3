package kr.pelvara.common

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import com.google.firebase.iid.FirebaseInstanceId
import com.theartofdev.edmodo.cropper.CropImageView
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
import kr.pelvara.common.util.processSilently
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.widget.GenderSelectFragment
import kr.pelvara.common.widget.ReportDialogFragment

class ChattingController {

    private var imageTimeout = false

    private val activity: e.f.a.f.a.a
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
        processWithProgress(
            ApiClient.getService().connect(form),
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
        val genderSelect = GenderSelectFragment()
        genderSelect.setGenderChangeListener { gender, preferGender, dialog ->
            dialog.E1()
            // The dialog is dismissed before the connect request starts; on failure the view falls
            // back to the disconnected state.
            sendConnectRequest(gender, preferGender)
        }
        val transaction = activity.L().i()
        transaction.d(genderSelect, "GenderSelectDialog")
        transaction.g()
    }

    private fun checkLoggedIn(): Boolean {
        val countryCode = SessionInfo.getCountryCode()
        // A blank country code is treated as having no partner; the caller gets false and a dialog
        // explains why.
        if (countryCode.isNullOrBlank()) {

            val builder = androidx.appcompat.app.b.a(activity)
            builder.setTitle(ContextHolder.getString(StringRes.no_partner_title))
            builder.f(ContextHolder.getString(StringRes.no_partner_message))
            builder.j(ContextHolder.getString(StringRes.confirm), null)

            builder.m()

            return false
        }
        return true
    }

    private fun cropImageForSend(uri: Uri) {
        val builder = com.theartofdev.edmodo.cropper.d_2.a(uri)
        builder.d(CropImageView.d_2.ON)
        builder.c(ContextHolder.getString(StringRes.crop_title))
        // An initial crop window ratio of 0 is passed to the cropper.
        builder.e(0.0f)
        builder.f(activity)
    }

    fun disconnect(action0: () -> Unit) {
        chatView.hideTyping()
        val form = DisconnectForm(SessionInfo.getCountryCode(), SessionInfo.getRegionCode())
        // The view is switched to the disconnected state and the session cleared right away,
        // without waiting for the server reply; the callback runs only when the request completes.
        processNoAlert(ApiClient.getService().disconnect(form), activity, action0)
        chatView.setChattingState(ChattingActivity.ChattingState.DISCONNECT)
        SessionInfo.reset()
    }

    fun disconnectSilently(action0: () -> Unit) {
        chatView.hideTyping()
        val form = DisconnectForm(SessionInfo.getCountryCode(), SessionInfo.getRegionCode())
        // Unlike disconnect, this leaves the chatting state unchanged and reports nothing to the
        // user.
        processSilently(ApiClient.getService().disconnect(form), activity, { action0() })
        SessionInfo.reset()
    }

    fun onFcmReceived(action: String, intent: Intent) {
        Log.i("message received", "type: $action")
        val dto = intent.getSerializableExtra("fcmDto") as AbstractFcmDto
        if (action == FcmType.CONNECT.name) {
            chatView.clearMessages()
            chatView.addMessage(dto.chatMessage)
            chatView.setChattingState(ChattingActivity.ChattingState.CHATTING)
            chatView.onConnected()
            chatView.setConnectInfo(dto as ConnectFcmDto)
            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val vibration = !SrPreference.getBoolean("do.not.vibration", false)
            // Vibration runs only when the ringer is not silent and the user has not turned off
            // vibration; the pulse lasts 10 ms.
            if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT && vibration) {
                val vib = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vib.vibrate(10L)
            }
        } else if (action == FcmType.DISCONNECT.name) {
            // A disconnect that arrives when no country code is held means the session is already
            // reset, so it is ignored rather than adding a second disconnect marker.
            if (SessionInfo.getCountryCode().isNullOrBlank()) {
                return
            }
            SessionInfo.setDefaultCountryCode(null)
            SessionInfo.setDefaultRegionCode(null)
            chatView.hideTyping()
            val msg = Message(type = Message.MessageType.DISCONNECT)
            // The local disconnect marker is dated one millisecond before the server message, so
            // when messages are ordered by time it sorts just ahead of the partner's disconnect
            // message.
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
            if (chatView.isCurrentRoom(dto.roomId)) {
                chatView.hideTyping()
                chatView.addMessage(dto.chatMessage)
            }
        } else if (action == FcmType.TYPING.name) {
            if (chatView.isCurrentRoom(dto.roomId)) {
                chatView.showTyping((dto as TypingFcmDto).message)
            }
        } else if (action == FcmType.NOTICE.name) {
            // Notices tied to the room on screen are dropped; others are shown only if their
            // country matches the country the server reports for this user.
            if (dto.roomId != null && chatView.isCurrentRoom(dto.roomId)) {
                return
            }
            bindToLifeCycle(ApiClient.getService().getCountry(), activity, { countryCode: CountryDto ->
                if ((dto as NoticeFcmDto).countryCode == countryCode.countryCode) {
                    chatView.addMessage(dto.chatMessage)
                }
            })
        } else if (action == FcmType.READ_MESSAGE.name) {
            // read receipts need no handling here
        } else if (action == FcmType.ROOM_ALLOW.name) {
            EventBus.getInstance().post(RoomAllowEvent(dto.roomId))
            EventBus.getInstance().post(UserBlockEvent())
        } else if (action == "UNKNOWN") {
            chatView.hideTyping()
            val unknownMsg = Message(type = Message.MessageType.UNKNOWN, sentAt = Date())
            chatView.addMessage(unknownMsg)
        }
        // This runs after every branch, including ones that returned nothing to the view, so any
        // event for the current room refreshes it.
        if (dto != null && chatView.isCurrentRoom(dto.roomId)) {
            chatView.onRoomUpdated()
        }
        // The action is matched to an enum by name; an unmatched string such as "UNKNOWN" leaves
        // the type null and skips the read receipt.
        var type: FcmType? = null
        for (item in FcmType.values()) {
            if (item.name == action) {
                type = item
                break
            }
        }
        if (type != null && type.isTalkType()) {
            ChattingManager.sendRead(activity)
        }
    }

    fun verifyAttestation() {
        chatView.clearMessages()
        val instanceId = FirebaseInstanceId.getInstance()
        // Without a messaging token the method returns early, skipping file preparation and the
        // gender dialog as well as attestation.
        val token = instanceId.n()
        if (token.isNullOrBlank()) {
            return
        }
        val verified = SrPreference.getBoolean("attest.verified", false)
        if (isAvailablePlayStore(activity) && !verified) {
            // The chain asks for an attestation key only when the user has neither completed nor
            // needs authentication; otherwise it yields an empty stream and nothing is sent.
            val safetyNetAuth = ApiClient.getService().getMe().C(f.a.a.e.d_2<RanchatUserDto, f.a.a.b.j_2<out AttestKeyDto>> {
                if (!it.completeAuth && !it.needAuth) {
                    return@d_2 ApiClient.getService().getAttestKey()
                        .x(f.a.a.e.c_2<AttestKeyDto> {
                            // A fresh 16-byte random challenge is drawn for each attempt, and the
                            // same bytes are passed to attestation and later turned into the
                            // response string, so both must come from this one array.
                            val sr = SecureRandom()
                            val challenge = ByteArray(16)
                            sr.nextBytes(challenge)
                            e.c.a.c.h.c_2.a(activity).m(challenge, it.key)
                                .g(e.c.a.c.k.e_2<e.c.a.c.h.d_2> {
                                    val signature = it.c()
                                    val response = String(challenge)
                                    val request = AttestVerifyRequest(response, signature)
                                    processNoAlert(ApiClient.getService().verifyAttest(request), activity)
                                })
                                .e(object : e.c.a.c.k.d_2 {
                                    override fun c(exception: Exception) {
                                        SrPreference.putBoolean("attest.verified", false)
                                    }
                                })
                        })
                }
                return@d_2 f.a.a.b.i_2.z()
            })
            // The verified flag is written as soon as the chain is built, before the attestation
            // request runs; only the failure listener resets it to false, so a later call retries
            // only after a failed attestation.
            SrPreference.putBoolean("attest.verified", true)
            bindToLifeCycle(safetyNetAuth, activity)
        }
        FileManager.prepare()
        showGenderSelectDialog()
    }

    fun showReportDialog() {
        val userId = SessionInfo.getUserId()
        if (userId != null) {
            val reportDialog = ReportDialogFragment()
            reportDialog.setTargetId(userId.toLong())
            val transaction = activity.L().i()
            transaction.d(reportDialog, "reportDialog")
            transaction.g()
        }
    }

    fun sendFaceTalkMessage(twilioRoomName: String) {
        val msg = Message(
            type = Message.MessageType.ME_FACE_TALK,
            sentAt = Date(),
            twilioRoomName = twilioRoomName
        )
        chatView.addMessage(msg)
        ChattingManager.sendFaceTalk(activity, msg, chatView.getRoomId(), chatView.getRoomId())
    }

    /**
     * The timeout default is read from the flag set by the last cropNormalImage or
     * cropTimeoutImage call, so the crop entry point decides the message type when no value is
     * passed.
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
                    Date()
                )
                if (timeout) {
                    // Timed images carry a 10,000 ms timeout.
                    msg.timeout = 10000L
                }
                chatView.addMessage(msg)
                ChattingManager.sendImage(activity, msg, timeout, chatView.getRoomId(), chatView.getRoomId())
            }
        }

        if (entity.isGif) {
            val builder = androidx.appcompat.app.b.a(activity)
            builder.l(StringRes.send_gif_title)
            builder.e(StringRes.send_gif_message)
            builder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.send, { _, _ ->
                action()
            }).m()
        } else {
            action()
        }
    }


    fun sendTextMessage(message: String) {
        if (message.isNotBlank() && !SessionInfo.getCountryCode().isNullOrBlank()) {
            // The length limit of 2000 applies to the trimmed text, and the trimmed text is what
            // is sent; blank input or a missing country code is ignored with no message.
            if (message.trim().length > 2000) {
                Toast.makeText(activity, StringRes.message_too_long, Toast.LENGTH_SHORT).show()
                return
            }
            val txt = Message(message.trim(), Message.MessageType.ME_TEXT, sentAt = Date())
            chatView.addMessage(txt)
            ChattingManager.sendChat(activity, txt, null, null, chatView.getRoomId(), chatView.getRoomId())
            // The input is cleared only after a message is queued; rejected messages keep the
            // typed text.
            chatView.clearInput()
        }
    }

    fun sendVideo(entity: MediaEntity) {
        // Videos over 30 MiB (31,457,280 bytes) are rejected before the login check, so the size
        // warning shows even when no partner is connected.
        if (entity.file.length() > 30 * 1024 * 1024) {
            Toast.makeText(activity, StringRes.video_too_large, Toast.LENGTH_SHORT).show()
            return
        }
        if (checkLoggedIn()) {
            val builder = androidx.appcompat.app.b.a(activity)
            builder.l(StringRes.send_video_title)
            builder.e(StringRes.send_video_message)
            builder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.send, { _, _ ->
                val msg = Message(null, Message.MessageType.ME_VIDEO, entity, Date())
                chatView.addMessage(msg)
                ChattingManager.sendVideo(activity, msg, chatView.getRoomId(), chatView.getRoomId())
            }).m()
        }
    }

    fun sendVoiceTalkMessage(twilioRoomName: String) {
        val msg = Message(
            type = Message.MessageType.ME_VOICE_TALK,
            sentAt = Date(),
            twilioRoomName = twilioRoomName
        )
        chatView.addMessage(msg)
        ChattingManager.sendVoice(activity, msg, chatView.getRoomId(), chatView.getRoomId())
    }

    fun recordAudio() {
        val audioRecordDialog = AudioRecordDialog { file: File ->
            if (checkLoggedIn()) {
                val msg = Message(
                    type = Message.MessageType.ME_AUDIO,
                    media = MediaEntity(path = file.absolutePath),
                    sentAt = Date()
                )
                chatView.addMessage(msg)
                ChattingManager.sendPhoto(activity, msg, chatView.getRoomId(), chatView.getRoomId())
            }
        }
        val transaction = activity.L().i()
        transaction.d(audioRecordDialog, "AudioRecordDialog")
        transaction.g()
    }

    fun cropNormalImage(imageUri: Uri) {
        // The flag must be set before cropping, because the cropped result is sent later through
        // sendImage, which reads it as its default.
        imageTimeout = false
        cropImageForSend(imageUri)
    }

    fun cropTimeoutImage(imageUri: Uri) {
        imageTimeout = true
        cropImageForSend(imageUri)
    }

}
