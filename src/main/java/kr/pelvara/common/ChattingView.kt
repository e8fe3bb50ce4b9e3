package kr.pelvara.common

import kr.pelvara.common.chatting.Message
import kr.pelvara.common.fcm.dto.ConnectFcmDto

/**
 * What ChattingController drives on a chat screen (the random chat and a room).
 */
interface ChattingView {
    fun setChattingState(state: ChattingActivity.ChattingState)

    fun hideTyping()

    fun clearMessages()

    fun addMessage(message: Message)

    fun onConnected()

    fun setConnectInfo(dto: ConnectFcmDto)

    /**
     * True when an event for this room id belongs to the screen; the random chat answers true only
     * for null.
     */
    fun isCurrentRoom(roomId: Long?): Boolean

    fun showTyping(text: String?)

    fun onDisconnected()

    fun onRoomUpdated()

    /**
     * The callback the controller hands to every send as both its success and its error callback:
     * it refreshes the message list.
     */
    fun getRefreshCallback(): () -> Unit

    fun clearInput()
}
