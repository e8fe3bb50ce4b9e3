/*
 * Shows one chat room: the message list backed by a MessageAdapter, a typing footer, an attachment
 * panel and a ChattingController built with this activity as its ChattingView. Push broadcasts for
 * the room's message types are registered in onCreate and passed to the controller. The
 * ChattingView overrides here append messages, show or hide the typing footer and mark messages
 * read. Older messages come from RoomMessageCache in pages of 100 and are put at the top of the
 * list. Sending stays disabled until the room is allowed, which the allow button or a matching
 * RoomAllowEvent switches on.
 */
package kr.pelvara.common.room

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding4.widget.textChanges
import com.theartofdev.edmodo.cropper.CropImage
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.wang.avi.AVLoadingIndicatorView

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.ChattingController
import kr.pelvara.common.ChattingView
import kr.pelvara.common.ColorIds
import kr.pelvara.common.Gender
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.MenuIds
import kr.pelvara.common.ViewIds
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.bus.event.UserBlockEvent
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.entity.MessageEntity
import kr.pelvara.common.entity.cache.RoomMessageCache
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.http.Page
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.util.FileManager
import kr.pelvara.common.util.ImageUtil
import kr.pelvara.common.util.color
import kr.pelvara.common.util.dpToPx
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.PointTransferDialog
import kr.pelvara.common.widget.PreImeEditText
import kr.pelvara.common.widget.ReversedPageableListView

/**
 * Chat screen for one room. While it is open, the room's peer data is held in SessionInfo's
 * fields; they are set in onCreate and cleared in onDestroy.
 */
class RoomActivity : RxAppCompatActivity(), ChattingView {

    /**
     * Read from the "key.room.dto" intent extra. Its allow flag is changed here once the room is
     * allowed, and its roomId filters events and keys every cache read.
     */
    private lateinit var dto: RoomDto

    /**
     * Each showTyping call emits here. onCreate debounces it by 3 seconds, so hideTyping runs only
     * after 3 seconds with no new typing signal.
     */
    private val typingSubject = PublishSubject.create<Any>()

    /**
     * Footer row inflated once in onCreate. showTyping adds it to the list the first time it is
     * needed, and the view fields below are its children.
     */
    private lateinit var typingView: View
    private lateinit var indicatorView: AVLoadingIndicatorView
    private lateinit var textViewTypingMessage: TextView
    private lateinit var layoutMessageTypingMessage: View
    private lateinit var progressBarTyping: View
    private lateinit var textViewStrangerName: TextView
    private lateinit var imageViewProfile: CircleImageView
    private lateinit var adapter: MessageAdapter
    private lateinit var presenter: ChattingController

    /**
     * Registered in onCreate only after presenter is assigned, because a broadcast arriving
     * earlier would read the uninitialized lateinit. It is unregistered in onDestroy.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            presenter.onFcmReceived(intent.action!!, intent)
    }

    /**
     * The footer stays attached to the list and only its children are hidden. The next showTyping
     * makes them visible again.
     */
    override fun hideTyping() {
        indicatorView.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        imageViewProfile.visibility = View.GONE
        textViewTypingMessage.visibility = View.GONE
        layoutMessageTypingMessage.visibility = View.GONE
        progressBarTyping.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * Each new message is linked to the current last item through quoted. setupPaging keeps this
     * same chain when it puts older pages in front.
     */
    override fun addMessage(message: Message) {
        message.quoted = adapter.lastItem
        adapter.add(message)
    }

    /**
     * A null text shows the animated indicator alone. Non-null text shows the text with the
     * progress bar. The name and avatar show in both cases.
     */
    override fun showTyping(text: String?) {
        findViewById<ListView>(ViewIds.listViewChat).apply {
            // Guards against adding the footer a second time on repeated typing signals.
            if (footerViewsCount == 0) {
                addFooterView(typingView)
            }
        }
        if (text == null) {
            indicatorView.show()
            indicatorView.visibility = View.VISIBLE
            textViewTypingMessage.visibility = View.GONE
            layoutMessageTypingMessage.visibility = View.GONE
            progressBarTyping.visibility = View.GONE
        } else {
            indicatorView.visibility = View.GONE
            textViewTypingMessage.apply {
                visibility = View.VISIBLE
                setText(text)
            }
            layoutMessageTypingMessage.visibility = View.VISIBLE
            progressBarTyping.visibility = View.VISIBLE
        }
        textViewStrangerName.apply {
            visibility = View.VISIBLE
            setText(SessionInfo.getOtherNickname())
        }
        imageViewProfile.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // Restarts the 3-second debounce window, so the footer stays visible while typing signals
        // keep coming.
        typingSubject.onNext(Any())
    }

    override fun onDisconnected() =
        findViewById<AttachView>(ViewIds.attachView).hidePanel()

    /**
     * The push id is this room's id while the screen is open and null after onDestroy. A null
     * roomId therefore matches only once the screen has been destroyed.
     */
    override fun isCurrentRoom(roomId: Long?) = SessionInfo.getPushId() == roomId

    /**
     * Returns a lambda rather than refreshing now, so the caller decides when the list is redrawn.
     */
    override fun getRefreshCallback() = { adapter.notifyDataSetChanged() }

    /**
     * Cancelled or failed results are ignored. Request 0 is the media picker. Requests 2 and 4
     * read the shared temp image file and start a normal crop or a timeout crop. Request 3 sends
     * the first video file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            0 -> {
                val entity = intent!!.run {
                    getParcelableExtra<MediaEntity>(MediaPickActivity.getSelectedMediaKey())!!
                }
                // GIFs count as images but are sent uncropped, because the isGif check runs first.
                // Other images go to the crop screen, and anything else is sent as video. For
                // example, isGif=false and isImage=true leads to cropNormalImage.
                val withCrop = entity.run { isGif || isImage }
                if (entity.isGif) {
                    presenter.sendImage(entity)
                } else if (withCrop) {
                    presenter.cropNormalImage(entity.uri)
                } else {
                    presenter.sendVideo(entity)
                }
            }
            // The result of the crop screen. The cropped file's size is read so width and height
            // can be sent with the image.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> CropImage.getActivityResult(intent).let { result ->
                val size = ImageUtil.getImageSize(result.uri.path)
                val path = result.uri.path!!
                // Only the path, the IMAGE type and the measured size pair are filled in. The
                // other constructor slots stay null.
                val entity = MediaEntity(
                    null, path, null, null, null, null, null,
                    MediaEntity.MediaType.IMAGE,
                    size.first,
                    size.second
                )
                presenter.sendImage(entity)
            }
            2 -> { // 사진
                FileManager.getTempImageFile().apply {
                    presenter.cropNormalImage(Uri.fromFile(this))
                }
            }
            // If no video file is found, the safe call skips the block and nothing is sent.
            3 -> FileManager.getFirstVideoFile()?.run {
                val entity = MediaEntity(null, path, null, null, null, null, null, MediaEntity.MediaType.VIDEO, null, null)
                presenter.sendVideo(entity)
            }
            4 -> FileManager.getTempImageFile().apply {
                presenter.cropTimeoutImage(Uri.fromFile(this))
            }
        }
    }

    /**
     * The attach panel gets the back press first. The activity handles it only when
     * handleBackPress returns false.
     */
    override fun onBackPressed() =
        if (findViewById<AttachView>(ViewIds.attachView).handleBackPress()) Unit
        else super.onBackPressed()

    override fun clearInput() =
        findViewById<PreImeEditText>(ViewIds.editTextMessage).setText("")

    /**
     * These ChattingView members do nothing on this screen.
     */
    override fun setChattingState(state: ChattingActivity.ChattingState) = Unit

    override fun onConnected() = Unit

    override fun setConnectInfo(dto: ConnectFcmDto) = Unit

    override fun clearMessages() = Unit

    /**
     * Example: read flags [true, true, false, false] mark the last two as read, and the loop stops
     * at the second item. Null entries are skipped without stopping the walk.
     */
    override fun onRoomUpdated() {
        // Walk back from the newest message until one that is already read
        for (message in adapter.items.asReversed()) {
            if (message == null) continue
            if (message.isRead) break
            message.isRead = true
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = MessageAdapter(this)
        setContentView(LayoutIds.activity_room)
        // The screen cannot open without this extra; a missing RoomDto throws here.
        dto = intent.getParcelableExtra<RoomDto>("key.room.dto")!!
        // SessionInfo's fields carry the peer's data, for example the token and the nickname.
        // Readers elsewhere use the same fields, and onSaveInstanceState and onDestroy mirror them.
        SessionInfo.setOtherToken(dto.otherFcmToken)
        SessionInfo.setOtherClientType(dto.otherClientType)
        SessionInfo.setOtherUserId(dto.userId)
        SessionInfo.setOtherNickname(dto.nickname)
        SessionInfo.setOtherAvatarLink(dto.avatarLink)
        SessionInfo.setOtherGender(dto.gender.name)
        SessionInfo.setPushId(dto.roomId)
        title = dto.nickname
        // Created after SessionInfo is filled and before the receiver is registered.
        presenter = ChattingController(this)
        supportActionBar?.apply {
            elevation = 0F
            setDisplayHomeAsUpEnabled(true)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction(FcmType.MESSAGE.name)
            addAction(FcmType.IMAGE_MESSAGE.name)
            addAction(FcmType.AUDIO_MESSAGE.name)
            addAction(FcmType.VIDEO_MESSAGE.name)
            addAction(FcmType.FACETALK_MESSAGE.name)
            addAction(FcmType.VOICETALK_MESSAGE.name)
            addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
            addAction(FcmType.NOTICE.name)
            addAction(FcmType.TYPING.name)
            addAction(FcmType.READ_MESSAGE.name)
            addAction(FcmType.ROOM_ALLOW.name)
            addAction("UNKNOWN")
        })
        // Inflated with no parent so the ListView supplies the footer's layout params when it is
        // added.
        typingView = LayoutInflater.from(this).inflate(LayoutIds.message_other_typing, null)
        indicatorView = typingView.findViewById(ViewIds.textViewMessageOtherTyping)
        textViewTypingMessage = typingView.findViewById(ViewIds.textViewMessageTypingMessage)
        layoutMessageTypingMessage = typingView.findViewById(ViewIds.layoutMessageTypingMessage)
        progressBarTyping = typingView.findViewById(ViewIds.progressBarTyping)
        textViewStrangerName = typingView.findViewById(ViewIds.textViewStrangerName)
        textViewStrangerName.text = dto.nickname
        imageViewProfile = typingView.findViewById(ViewIds.imageViewProfile)
        // FEMALE gets the pink border and light pink background; any other gender gets the primary
        // color with light blue.
        imageViewProfile.borderColor =
            color(if (Gender.FEMALE.name == dto.gender.name) ColorIds.pink else ColorIds.colorPrimary)
        imageViewProfile.circleBackgroundColor =
            color(if (Gender.FEMALE.name == dto.gender.name) ColorIds.pink_light else ColorIds.blue_light)
        // Loads the link that was stored in SessionInfo from dto a few lines above.
        Glide.with(imageViewProfile).load(SessionInfo.getRawOtherAvatarLink()).into(imageViewProfile)
        indicatorView.show()

        setupAttachView()
        typingSubject.debounce(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { hideTyping() }

        findViewById<ListView>(ViewIds.listViewChat).adapter = adapter
        // A restored state overwrites the values just taken from dto. The keys match those written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            SessionInfo.setPushId(savedInstanceState.getLong("RoomId"))
            SessionInfo.setOtherUserId(savedInstanceState.getLong("UserId"))
            SessionInfo.setOtherGender(savedInstanceState.getString("Gender"))
            SessionInfo.setOtherToken(savedInstanceState.getString("Token"))
            SessionInfo.setOtherClientType(savedInstanceState.getString("ClientType"))
            SessionInfo.setOtherNickname(savedInstanceState.getString("NickName"))
            SessionInfo.setOtherAvatarLink(savedInstanceState.getString("AvatarLink"))
        }
        // Runs after the layout exists, since it toggles views found by id.
        updateAllowState()
        setupPaging()

        // Only events for this room's id mark it allowed. bindToLifecycle ends the subscription
        // with the activity.
        EventBus.getInstance().toObservable(RoomAllowEvent::class.java)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<RoomAllowEvent>())
            .map { it.roomId }
            .filter { it == dto.roomId }
            .subscribe {
                dto.allow = true
                updateAllowState()
            }


        // Sends only text of at least 2 characters that is not blank. throttleFirst passes the
        // first such change in each 2-second window and drops the rest, so typing "hi" then "hi!"
        // within one second sends only "hi".
        findViewById<PreImeEditText>(ViewIds.editTextMessage)
            .textChanges()
            .filter { it.length >= 2 }
            .filter { !it.isBlank() }
            .throttleFirst(2000, TimeUnit.MILLISECONDS)
            .subscribe {
                ChattingManager.instance.sendTyping(this, it.toString())
            }

        findViewById<Button>(ViewIds.buttonAllow)
            .setOnClickListener {
                // On success the room is marked allowed locally, a UserBlockEvent is posted and
                // the input controls are refreshed.
                RetrofitManager.chattingApi.allowRoom(dto.roomId)
                    .processWithProgress(this, {
                        dto.allow = true
                        EventBus.getInstance().post(UserBlockEvent())
                        updateAllowState()
                    })
            }
        findViewById<Button>(ViewIds.buttonReject)
            .setOnClickListener {
                // On success a UserBlockEvent is posted and the screen closes.
                RetrofitManager.chattingApi.leaveRoom(dto.roomId)
                    .processWithProgress(this, {
                        EventBus.getInstance().post(UserBlockEvent())
                        finish()
                    })
            }
        // Consumes touches on the waiting notice so they do not reach the views under it.
        findViewById<TextView>(ViewIds.textViewNeedAllow).setOnTouchListener(TouchBlocker)
        findViewById<ImageButton>(ViewIds.imageViewFileAttach).setOnClickListener {
            findViewById<AttachView>(ViewIds.attachView).togglePanel()
        }
        findViewById<PreImeEditText>(ViewIds.editTextMessage).setOnClickListener {
            findViewById<AttachView>(ViewIds.attachView).hidePanel(false)
        }
        // Sends the raw text as typed. Emptying the box happens separately through clearInput.
        findViewById<ImageButton>(ViewIds.buttonSend).setOnClickListener {
            val message = findViewById<PreImeEditText>(ViewIds.editTextMessage).text.toString()
            presenter.sendTextMessage(message)
        }
    }

    /**
     * Returns a lambda that the list view runs later. Without an oldest item it loads the 100 most
     * recent messages; otherwise it loads up to 100 by oldestItem's id. Fewer than 100 means the
     * last page: a result of 37 gives isLast=true.
     */
    private fun createPageSupplier(oldestItem: MessageEntity?) = {
        val list = if (oldestItem != null) {
            RoomMessageCache.INSTANCE.getMessagesAfter(dto.roomId, oldestItem.id, 100)
        } else {
            RoomMessageCache.INSTANCE.getRecentMessages(dto.roomId, 100)
        }
        val isLast = list.size < 100
        Page(list, isLast, isLast.not())
    }

    /**
     * The first supplier loads the initial page, and the second builds a supplier from the oldest
     * loaded entity. The trailing lambda puts each page at the top of the adapter.
     */
    private fun setupPaging() =
        findViewById<ReversedPageableListView<MessageEntity>>(ViewIds.listViewChat).setSuppliers(
            createPageSupplier(null),
            { createPageSupplier(it) }
        ) { list ->
            val view = findViewById<ListView>(ViewIds.listViewChat)
            // Shifts the position by the page size so the message the user was looking at stays on
            // screen. With first visible 0 and 100 messages loaded, it restores to position 100 at
            // the same pixel offset minus 5dp.
            val firstVisible = view.firstVisiblePosition + list.size
            val top = view.getChildAt(0)?.top ?: 0
            // Pages come newest first; the links below run oldest first.
            list.asReversed()
                .map(RoomMessageDto.Companion::fromEntity)
                .map { Message.companion.fromRoomMessage(it) }
                .toMutableList().apply {
                    // Links each message in the page to the one before it, as addMessage does.
                    forEachIndexed { index, message ->
                        if (index > 0) {
                            message.quoted = get(index - 1)
                        }
                    }
                }.also { mutableList ->
                    if (adapter.count != 0) {
                        // The previous first item now quotes the newest message of the inserted
                        // page, which keeps one continuous chain across pages.
                        adapter.getItem(0).quoted = mutableList.last()
                    }
                }.also { adapter.addAll(0, it) }
                .also { view.setSelectionFromTop(firstVisible, top - 5.dpToPx()) }
        }

    /**
     * If the cached last message came from the other user, it is stored as read. All peer fields
     * are then cleared, so isCurrentRoom stops matching this room.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        RoomMessageCache.INSTANCE.getLastMessage(dto.roomId)
            ?.takeIf { it.type.otherMessage }
            ?.run {
                read = true
                RoomMessageCache.INSTANCE.updateMessage(this)
            }
        SessionInfo.setOtherToken(null)
        SessionInfo.setPushId(null)
        SessionInfo.setOtherClientType(null)
        SessionInfo.setOtherUserId(null)
        SessionInfo.setOtherNickname(null)
        SessionInfo.setOtherGender(null)
        SessionInfo.setOtherAvatarLink(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        item.itemId == android.R.id.home -> {
            finish()
            true
        }
        item.itemId == ViewIds.actionReport -> {
            // The report dialog opens only when there are messages. Both branches return true, so
            // the item is consumed either way.
            if (adapter.items.isEmpty()) true
            else {
                presenter.showReportDialog()
                true
            }
        }
        item.itemId == ViewIds.actionPointTransfer -> {
            PointTransferDialog().run {
                /* 채팅방 대화 상대 아이디 */
                setUserId(dto.userId)
                /* 채팅방 대화 상대 닉네임 */
                setNickname(dto.nickname)
                // The dialog is added as a fragment under the "PointTransferDialog" tag.
                supportFragmentManager
                    .beginTransaction()
                    .add(this, "PointTransferDialog")
                    .commit()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuIds.room, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupAttachView() {
        // Records the root's bottom as the panel's minimum height only when it shrinks between two
        // non-zero layouts, such as from 1800 to 1100. Growth and unchanged heights are ignored.
        findViewById<RelativeLayout>(ViewIds.layoutRoot).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom != 0 && oldBottom != 0) {
                if (bottom != oldBottom && bottom <= oldBottom) {
                    findViewById<AttachView>(ViewIds.attachView).setMinScreenHeight(bottom)
                }
            }
        }
        // The panel gets the same presenter and message box that the rest of the screen uses.
        findViewById<AttachView>(ViewIds.attachView).run {
            setPresenter(presenter)
            setEditText(this@RoomActivity.findViewById(ViewIds.editTextMessage))
        }

    }

    private fun updateAllowState() {
        // Input, send and attach stay disabled until dto.allow is true.
        findViewById<PreImeEditText>(ViewIds.editTextMessage).isEnabled = dto.allow
        findViewById<ImageButton>(ViewIds.buttonSend).isEnabled = dto.allow
        findViewById<ImageButton>(ViewIds.imageViewFileAttach).isEnabled = dto.allow
        // Before the room is allowed, the master (whose acceptance it waits for, as in RoomDto)
        // sees the allow/reject buttons and the other user sees the waiting notice. After it is
        // allowed, neither shows.
        findViewById<TextView>(ViewIds.textViewNeedAllow).visibility = when {
            dto.allow -> View.GONE
            dto.master -> View.GONE
            else -> View.VISIBLE
        }
        findViewById<LinearLayout>(ViewIds.layoutAllow).visibility = when {
            dto.allow -> View.GONE
            dto.master -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Saves the SessionInfo values and falls back to dto when a field is null, so the restore in
     * onCreate always has a value for each key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("RoomId", SessionInfo.getPushId() ?: dto.roomId)
        outState.putLong("UserId", SessionInfo.getOtherUserId() ?: dto.userId)
        outState.putString("Gender", SessionInfo.getOtherGender() ?: dto.gender.name)
        outState.putString("Token", SessionInfo.getOtherToken() ?: dto.otherFcmToken)
        outState.putString("ClientType", SessionInfo.getOtherClientType() ?: dto.otherClientType)
        outState.putString("NickName", SessionInfo.getOtherNickname() ?: dto.nickname)
        outState.putString("AvatarLink", SessionInfo.getOtherAvatarLink() ?: dto.avatarLink)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard each time the screen leaves the foreground.
        DisplayUtil.hideKeyboard(findViewById(ViewIds.editTextMessage))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only on first open.
        ChattingManager.instance.sendRead(this)
    }

}
