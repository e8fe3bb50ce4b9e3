/*
 * Receives Firebase push messages and token refreshes. An incoming message's "type" entry selects
 * an FcmType constant. That constant turns the whole data map, serialized to JSON, into a DTO,
 * which then goes to the room message cache. A missing or unrecognised type sends a local
 * "UNKNOWN" broadcast instead and stops there. A refreshed token is uploaded through the chatting
 * API on the main thread.
 */
package kr.pelvara.common.fcm

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.entity.cache.RoomMessageCache
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.util.process

class RanchatFcmListenerService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing "type" key fails the !! and an unmatched name fails valueOf; both throw and
        // end up in the catch.
        val type = try {
            FcmType.valueOf(data["type"]!!)
        } catch (e: Exception) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("UNKNOWN"))
            null
        }
        if (type != null) {
            // The whole data map is passed on as JSON for the type to build its DTO from
            val fcmDto = type.handle(this, Gson().toJson(data))
            RoomMessageCache.INSTANCE.handleFcmMessage(fcmDto)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val chattingApi = RetrofitManager.chattingApi

        // The upload is posted to the main looper and uses the context from ContextHolder rather
        // than this service.
        Handler(Looper.getMainLooper()).post {
            chattingApi.updateFcmToken(token).process(ContextHolder.getContext())
        }
    }
}
