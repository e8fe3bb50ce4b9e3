package kr.pelvara.common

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
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding4.widget.textChanges
import com.theartofdev.edmodo.cropper.CropImage
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.wang.avi.AVLoadingIndicatorView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kr.pelvara.common.auth.PhoneAuthDialog
import kr.pelvara.common.avatar.AvatarSelectActivity
import kr.pelvara.common.chatting.ChattingManager
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.friend.BlockedUserActivity
import kr.pelvara.common.friend.FindOtherUserActivity
import kr.pelvara.common.matching.MatchingHistoryActivity
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.room.RoomListActivity
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.FileManager
import kr.pelvara.common.util.ImageUtil
import kr.pelvara.common.util.color
import kr.pelvara.common.util.process
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.FeedbackFragment
import kr.pelvara.common.widget.NicknameFragment
import kr.pelvara.common.widget.PreImeEditText

/**
 * The random chat with a stranger, and the app's launcher. Built like RoomActivity; the partner is
 * the one a CONNECT push stored in SessionInfo's default values, and the random chat has no room id.
 */
class ChattingActivity : RxAppCompatActivity(), ChattingView {

    enum class ChattingState { WAITING, CHATTING, DISCONNECT }

    private val typingSubject = PublishSubject.create<Any>()

    private lateinit var typingView: View
    private lateinit var indicatorView: AVLoadingIndicatorView
    private lateinit var textViewTypingMessage: TextView
    private lateinit var layoutMessageTypingMessage: View
    private lateinit var progressBarTyping: View
    private lateinit var textViewStrangerName: TextView
    private lateinit var imageViewProfile: CircleImageView
    private lateinit var adapter: MessageAdapter
    private lateinit var presenter: ChattingController
    private var chattingState = ChattingState.DISCONNECT

    /**
     * Hands every push broadcast (CONNECT and DISCONNECT included) to the presenter by its action.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            presenter.onFcmReceived(intent.action!!, intent)
    }

    override fun setChattingState(state: ChattingState) {
        chattingState = state
        findViewById<TextView>(ViewIds.textViewChattingState).text = when (state) {
            ChattingState.WAITING -> getString(StringRes.chatting_waiting)
            ChattingState.CHATTING -> getString(StringRes.chatting_with, SessionInfo.getCarrier())
            ChattingState.DISCONNECT -> getString(StringRes.chatting_disconnected)
        }
        // The control starts a chat when there is none, and ends the one waiting or running.
        findViewById<Button>(ViewIds.buttonConnect)
            .setText(if (state == ChattingState.DISCONNECT) StringRes.start_chat else StringRes.end_chat)
    }

    override fun hideTyping() {
        indicatorView.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        imageViewProfile.visibility = View.GONE
        textViewTypingMessage.visibility = View.GONE
        layoutMessageTypingMessage.visibility = View.GONE
        progressBarTyping.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    override fun clearMessages() = adapter.clear()

    override fun addMessage(message: Message) {
        message.quoted = adapter.lastItem
        adapter.add(message)
    }

    override fun onConnected() = Unit

    /**
     * The typing row shows the new partner: nickname, and avatar framed by gender.
     */
    override fun setConnectInfo(dto: ConnectFcmDto) {
        textViewStrangerName.text = dto.nickname
        val female = Gender.FEMALE == dto.gender
        imageViewProfile.borderColor =
            color(if (female) R.color.bubbleBorderOtherFemale else R.color.bubbleBorderOtherMale)
        imageViewProfile.circleBackgroundColor =
            color(if (female) R.color.bubbleBackgroundOtherFemale else R.color.bubbleBackgroundOtherMale)
        Glide.with(imageViewProfile).load(SessionInfo.getLanguageTag()).into(imageViewProfile)
    }

    override fun isCurrentRoom(roomId: Long?) = roomId == null

    override fun showTyping(text: String?) {
        findViewById<ListView>(ViewIds.listViewChat).apply {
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
            setText(SessionInfo.getCarrier())
        }
        imageViewProfile.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // The typing row hides 3 s after the last typing event.
        typingSubject.onNext(Any())
    }

    override fun onDisconnected() = findViewById<AttachView>(ViewIds.attachView).hidePanel()

    /**
     * Marks my messages read from the newest back, up to the first one already read.
     */
    override fun onRoomUpdated() {
        for (message in adapter.items.asReversed()) {
            if (message == null) continue
            if (message.isRead) break
            message.isRead = true
        }
        adapter.notifyDataSetChanged()
    }

    override fun getRefreshCallback() = { adapter.notifyDataSetChanged() }

    override fun clearInput() =
        findViewById<PreImeEditText>(ViewIds.editTextMessage).setText("")

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // From the gallery: a GIF is sent as it is, another image is cropped first, a video sent.
            0 -> intent!!.getParcelableExtra<MediaEntity>(MediaPickActivity.getSelectedMediaKey())!!.run {
                if (isGif) presenter.sendImage(this)
                else if (isImage) presenter.cropNormalImage(uri)
                else presenter.sendVideo(this)
            }
            203 -> CropImage.getActivityResult(intent).let { result ->
                val path = result.uri.path!!
                val size = ImageUtil.getImageSize(path)
                presenter.sendImage(
                    MediaEntity(null, path, null, null, null, null, null, MediaEntity.MediaType.IMAGE, size.first, size.second)
                )
            }
            2 -> presenter.cropNormalImage(Uri.fromFile(FileManager.getTempImageFile()))
            3 -> FileManager.getFirstVideoFile()?.run {
                presenter.sendVideo(MediaEntity(null, path, null, null, null, null, null, MediaEntity.MediaType.VIDEO, null, null))
            }
            4 -> presenter.cropTimeoutImage(Uri.fromFile(FileManager.getTempImageFile()))
        }
    }

    override fun onBackPressed() =
        if (findViewById<AttachView>(ViewIds.attachView).handleBackPress()) Unit
        else super.onBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = MessageAdapter(this)
        setContentView(LayoutIds.activity_chatting)
        presenter = ChattingController(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            FcmType.values().forEach { addAction(it.name) }
            addAction("UNKNOWN")
        })
        typingView = LayoutInflater.from(this).inflate(LayoutIds.message_other_typing, null)
        indicatorView = typingView.findViewById(ViewIds.textViewMessageOtherTyping)
        textViewTypingMessage = typingView.findViewById(ViewIds.textViewMessageTypingMessage)
        layoutMessageTypingMessage = typingView.findViewById(ViewIds.layoutMessageTypingMessage)
        progressBarTyping = typingView.findViewById(ViewIds.progressBarTyping)
        textViewStrangerName = typingView.findViewById(ViewIds.textViewStrangerName)
        imageViewProfile = typingView.findViewById(ViewIds.imageViewProfile)
        indicatorView.show()

        setupAttachView()
        typingSubject.debounce(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe { hideTyping() }

        findViewById<ListView>(ViewIds.listViewChat).adapter = adapter
        setChattingState(ChattingState.DISCONNECT)

        // A typing notice is sent for text of at least 2 non-blank characters, at most once per 2 s.
        findViewById<PreImeEditText>(ViewIds.editTextMessage)
            .textChanges()
            .filter { it.length >= 2 }
            .filter { !it.isBlank() }
            .throttleFirst(2000, TimeUnit.MILLISECONDS)
            .compose(bindToLifecycle())
            .subscribe {
                ChattingManager.instance.sendTyping(this, it.toString())
            }

        findViewById<Button>(ViewIds.buttonConnect).setOnClickListener {
            if (chattingState == ChattingState.DISCONNECT) presenter.verifyAttestation()
            else presenter.disconnect(getRefreshCallback())
        }
        findViewById<ImageButton>(ViewIds.imageViewFileAttach).setOnClickListener {
            findViewById<AttachView>(ViewIds.attachView).togglePanel()
        }
        findViewById<PreImeEditText>(ViewIds.editTextMessage).setOnClickListener {
            findViewById<AttachView>(ViewIds.attachView).hidePanel(false)
        }
        findViewById<ImageButton>(ViewIds.buttonSend).setOnClickListener {
            val message = findViewById<PreImeEditText>(ViewIds.editTextMessage).text.toString()
            presenter.sendTextMessage(message)
        }
        // A user the server asks to verify a phone number cannot chat before doing so.
        ApiClient.getChattingApi().getRanchatUser().process(this, {
            if (it.needAuth && !it.completeAuth) {
                supportFragmentManager.beginTransaction().add(PhoneAuthDialog(), "PhoneAuthDialog").commit()
            }
        })
    }

    /**
     * The panel takes the keyboard's height: the root shrinking (the keyboard opening) tells it.
     */
    private fun setupAttachView() {
        findViewById<View>(ViewIds.layoutRoot).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom != 0 && oldBottom != 0 && bottom < oldBottom) {
                findViewById<AttachView>(ViewIds.attachView).setMinScreenHeight(bottom)
            }
        }
        findViewById<AttachView>(ViewIds.attachView).run {
            setPresenter(presenter)
            setEditText(this@ChattingActivity.findViewById(ViewIds.editTextMessage))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        // Leaving the screen leaves the chat, without a word to the user.
        if (isFinishing && chattingState != ChattingState.DISCONNECT) presenter.disconnectSilently { }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        ViewIds.actionReport -> {
            presenter.showReportDialog()
            true
        }
        ViewIds.actionRoomList -> open(RoomListActivity::class.java)
        ViewIds.actionFindUser -> open(FindOtherUserActivity::class.java)
        ViewIds.actionBlockedUsers -> open(BlockedUserActivity::class.java)
        ViewIds.actionMatchingHistory -> open(MatchingHistoryActivity::class.java)
        ViewIds.actionAvatar -> open(AvatarSelectActivity::class.java)
        ViewIds.actionNickname -> show(NicknameFragment().apply { setNicknameChangeListener { } }, "NicknameFragment")
        ViewIds.actionFeedback -> show(FeedbackFragment(), "FeedbackFragment")
        else -> super.onOptionsItemSelected(item)
    }

    private fun open(screen: Class<out Activity>): Boolean {
        startActivity(Intent(this, screen))
        return true
    }

    private fun show(dialog: DialogFragment, tag: String): Boolean {
        supportFragmentManager.beginTransaction().add(dialog, tag).commit()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(TitleIds.chatting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        ChattingManager.instance.sendRead(this)
    }
}
