/*
 * Shows a four-column grid of avatars fetched from the chatting API and lets the user pick one.
 * onCreate sets up the grid and then starts two requests. One fetches the avatar list, which
 * builds AvatarAdapter. The other fetches the user's own record, which only reaches an adapter
 * that already exists. Tapping a cell sends updateAvatar; on success the activity posts
 * AvatarUpdatedEvent with the chosen link, saves the gender name to preferences and closes.
 */
package kr.pelvara.common.avatar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kr.pelvara.common.BaseActivity
import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.AvatarUpdatedEvent
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.util.SrPreference
import kr.pelvara.common.util.dpToPx
import kr.pelvara.common.util.process
import kr.pelvara.common.util.processNoAlert
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.widget.GridSpacingDecoration

class AvatarSelectActivity : BaseActivity() {
    /**
     * Grid column count; it also divides the screen width to size each square cell and the image
     * load size.
     */
    private val columnCount = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_select)
        setTitle(R.string.select_avatar)

        findViewById<RecyclerView>(R.id.recyclerViewAvatar)
            .apply {
                layoutManager = GridLayoutManager(this@AvatarSelectActivity, columnCount)
            }
        // Adds spacing of 1 dp, converted to pixels by dpToPx, for both arguments; this is a
        // second lookup of the same RecyclerView.
        findViewById<RecyclerView>(R.id.recyclerViewAvatar)
            .addItemDecoration(GridSpacingDecoration(1.dpToPx(), 1.dpToPx()))
        // The success block runs with the fetched list and is the only place the adapter is
        // created.
        ApiClient.getChattingApi().getAvatars().process(this, { avatars ->
            val isMan = avatars.any {
                it.gender == kr.pelvara.common.Gender.MALE
            }
            val isWoman = avatars.any {
                it.gender == kr.pelvara.common.Gender.FEMALE
            }
            // The notice appears only when the list mixes genders. A list with one MALE and one
            // FEMALE avatar shows it; a list of only MALE avatars does not.
            if (isMan && isWoman) {
                AlertDialog.Builder(this)
                    .setTitle(ContextHolder.getString(R.string.select_avatar))
                    .setMessage(
                        ContextHolder.getString(R.string.select_avatar_description)
                    ).setPositiveButton(ContextHolder.getString(R.string.confirm), null)
                    .show()
            }

            // Sets an adapter over the fetched list, which the user-record reply below can then
            // find.
            findViewById<RecyclerView>(R.id.recyclerViewAvatar)
                .adapter = AvatarAdapter(avatars)
        })

        // Casts the adapter that the avatar fetch sets. If this reply comes first, the adapter is
        // still null and nothing is updated.
        ApiClient.getChattingApi().getRanchatUser().processNoAlert(this, {
            (findViewById<RecyclerView>(R.id.recyclerViewAvatar)
                .adapter as AvatarAdapter?)
                ?.apply {
                    setAvatarLink(it.avatarLink)
                    notifyDataSetChanged()
                }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // The toolbar's up button closes the screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Inner so it can read columnCount and use the activity for Glide and finish().
     */
    inner class AvatarAdapter(
        private val avatars: List<AvatarDto>
    ) : RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>() {

        override fun getItemCount() = avatars.size

        override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
            val avatar = avatars[position]
            val itemView = holder.itemView
            // Forces the image view square at screen width over columnCount. For example, a 1080
            // px wide screen gives 270 x 270 px cells. It is set on every bind, so recycled views
            // stay sized.
            itemView
                .findViewById<ImageView>(R.id.imageViewAvatar)
                .layoutParams
                .height = DisplayUtil.getScreenWidth() / columnCount
            itemView
                .findViewById<ImageView>(R.id.imageViewAvatar)
                .layoutParams
                .width = DisplayUtil.getScreenWidth() / columnCount

            // Glide decodes at the same 270 px square, since override with one size sets both
            // width and height. It cross-fades the image in and center-crops it when the image can
            // be transformed.
            Glide.with(this@AvatarSelectActivity).load(avatar.link)
                .transition(DrawableTransitionOptions.withCrossFade())
                .override((DisplayUtil.getScreenWidth() / columnCount))
                .optionalCenterCrop()
                .into(itemView.findViewById<ImageView>(R.id.imageViewAvatar))

            // The listener is rebound on each bind, so it captures the avatar now shown at this
            // position.
            itemView.setOnClickListener {
                ApiClient.getChattingApi().updateAvatar(avatar.id)
                    .processWithProgress(this@AvatarSelectActivity, {
                        EventBus.getInstance().post(
                            AvatarUpdatedEvent(avatar.link)
                        )
                        // Stores the enum name, such as MALE, under this key only after the server
                        // accepted the change.
                        SrPreference.putString("last.gender2", avatar.gender.name)
                        finish()
                    })
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder =
            AvatarViewHolder(parent)

        fun setAvatarLink(link: String?) {
        }

        inner class AvatarViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_avatar, parent, false)
        )
    }
}
