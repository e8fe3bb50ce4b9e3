/*
 * Searches other users by nickname and lists them, with the letter pairs that match the query
 * shown in red in each nickname. Whitespace is stripped from the field as the user types. The
 * keyboard's editor action calls searchOtherUsers, and each response builds a fresh
 * UserListAdapter. updateQuery must run before that adapter is attached so the first bind already
 * has the pairs. Tapping a row opens a bottom sheet that either fetches the current user and shows
 * SendMessageDialog, or adds a chat room through UserActionHelper; a floating button opens
 * BulkMessageActivity.
 */
package kr.pelvara.common.friend

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kotlinx.android.synthetic.main.activity_find_other_user.*
import kotlinx.android.synthetic.main.card_user.view.*
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.message.BulkMessageActivity
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.util.UserActionHelper
import kr.pelvara.common.util.addAfterTextChangedListener
import kr.pelvara.common.util.color
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.util.showKeyboard
import ru.whalemare.sheetmenu.SheetMenu
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider

class FindOtherUserActivity : RxAppCompatActivity() {

    /**
     * Binds the rows of one search result; queryParts holds the two-letter pieces of the query and
     * is read by highlightMatches on every bind.
     */
    inner class UserListAdapter(dataList: List<OtherUserDto>) : RecyclerView.Adapter<UserListAdapter.ItemViewHolder>() {
        private val users = dataList
        private val queryParts = mutableListOf<String>()
        inner class ItemViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_user, parent, false))

        override fun getItemCount() = users.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent)

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val dto = users[position]
            val v = holder.itemView
            val countryName = DisplayUtil.getCountryName(dto.countryCode)

            v.findViewById<TextView>(R.id.textViewCountry).text = countryName
            v.findViewById<TextView>(R.id.textViewSignedAt).text = DisplayUtil.formatTimeAgo(dto.signedAt)
            v.findViewById<TextView>(R.id.textViewNickname).apply {
                highlightMatches(this, dto.nickname)
            }

            // Clearing first stops a load started for an earlier row from landing in this recycled
            // view.
            Glide.with(this@FindOtherUserActivity).clear(v.imageViewGender)
            // Any gender other than FEMALE gets the male colors, here and for the background
            // below.
            v.imageViewGender.borderColor = this@FindOtherUserActivity.color(
                    (if (Gender.FEMALE != dto.gender) R.color.male_bright else R.color.female_bright))
            v.imageViewGender.circleBackgroundColor = this@FindOtherUserActivity.color(
                    (if (Gender.FEMALE != dto.gender) R.color.male_dark else R.color.female_dark))
            Glide.with(v.imageViewGender)
                    .load(dto.avatarLink)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(v.imageViewGender)

            v.imageViewGender.setOnClickListener(null)
            // Each tap builds a new bottom sheet titled with the row's nickname.
            v.setOnClickListener {
                SheetMenu(this@FindOtherUserActivity, R.menu.other_user_actions, dto.nickname, { menuItem ->
                    when (menuItem.id) {
                        R.id.bottom_menu_send_mail -> {
                            // The sender's own user record is fetched first, since the dialog
                            // needs both it and the receiver id.
                            ApiClient.getChattingApi().getRanchatUser().processWithProgress(this@FindOtherUserActivity, { me ->
                                val dialog = SendMessageDialog()
                                dialog.receiverId = dto.ranchatUserId
                                dialog.myInfo = me
                                supportFragmentManager.beginTransaction()
                                        .add(dialog, "SendMailDialog")
                                        .commit()
                            })
                        }
                        R.id.bottom_menu_send_ranchat -> {
                            UserActionHelper.INSTANCE.addRoom(this@FindOtherUserActivity, dto.ranchatUserId)
                        }
                    }
                }, null, LinearLayoutProvider(), false)
                        .show(this@FindOtherUserActivity)
            }
        }

        /**
         * Splits the query into overlapping pairs, so "abcd" yields "ab", "bc" and "cd"; a
         * one-letter query yields none, so nothing gets highlighted. Pairs from an earlier query
         * are always dropped first.
         */
        fun updateQuery(query: String) {
            queryParts.clear()
            if (query.length < 2) return
            for (i in 0..(query.length - 2)) {
                queryParts.add(query.substring(i, i + 2))
            }
        }

        /**
         * Case is ignored and only the first occurrence of each pair is colored; overlapping pairs
         * such as "ab" and "bc" in "abc" together color all three letters.
         */
        private fun highlightMatches(tv: TextView, text: String) {
            // SPANNABLE makes the TextView hold a Spannable, so spans can be added after the text
            // is set.
            tv.setText(text, TextView.BufferType.SPANNABLE)
            val span = tv.text as? Spannable ?: return
            for (q in queryParts) {
                val begin = text.toUpperCase().indexOf(q.toUpperCase())
                if (begin < 0) continue
                span.setSpan(
                        ForegroundColorSpan(Color.RED),
                        begin, begin + q.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_other_user)
        supportActionBar?.apply {
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
        }
        setTitle(R.string.button_search_other_users)
        listViewOtherUser.layoutManager = LinearLayoutManager(this)

        editTextNickname.showKeyboard()

        // Any editor action, whatever its id or event, starts a search and is reported as handled.
        editTextNickname.setOnEditorActionListener { _, _, _ ->
            searchOtherUsers()
            true
        }
        SU_fab_send_feedback.setOnClickListener {
            val intent = Intent(this, BulkMessageActivity::class.java)
            startActivity(intent)
        }
        // 모든 whitespace 지우기
        editTextNickname.addAfterTextChangedListener { s ->
            val stripped = s.replace(Regex("\\s+"), "")
            // The check matters because setText fires this listener again; the second pass finds
            // no whitespace and stops. The cursor is moved to the end because setText does not
            // keep it there.
            if (s != stripped) {
                editTextNickname.setText(stripped)
                editTextNickname.setSelection(stripped.length)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the action bar's up arrow is handled here, by closing the screen; other items go to
        // the base class.
        if (item.itemId != android.R.id.home)
            return super.onOptionsItemSelected(item)
        finish()
        return true
    }

    private fun searchOtherUsers() {
        val query = editTextNickname.text.toString()
        // Empty or whitespace-only text sends no request.
        if (query.isBlank()) return

        ApiClient.getChattingApi()
                .searchOtherUsers(query)
                .processWithProgress(this, { rsp ->
                    val adapter = UserListAdapter(rsp)
                    adapter.updateQuery(query)
                    listViewOtherUser.adapter = adapter
                    DisplayUtil.hideKeyboard(editTextNickname)
                })
    }
}
