/*
 * Lets the user pick one photo or video in two steps: an album list here, then a grid of that
 * album in MediaListActivity. onCreate first requests storage permissions. Once they are granted,
 * it loads all media from MediaRepository, groups them into an all-media entry plus one AlbumDto
 * per folder, and shows them through AlbumAdapter. Tapping an album starts MediaListActivity for a
 * result. onActivityResult hands a successful result, which carries the chosen medium under
 * getSelectedMediaKey, straight back to this activity's own caller and then finishes.
 */
package kr.pelvara.common.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import kotlinx.android.synthetic.main.activity_media_pick.*
import kotlinx.android.synthetic.main.item_album.view.*
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.util.bindToLifeCycle
import kr.pelvara.common.util.showToast
import kr.pelvara.common.widget.GridSpacingDecoration

class MediaPickActivity : RxAppCompatActivity() {

    companion object {
        /**
         * The only request code this activity starts activities with; onActivityResult matches on
         * it.
         */
        private val REQUEST_CODE_PICK = 0
        private val KEY_SELECTED_MEDIA = "key.selected.media"

        fun getSelectedMediaKey(): String {
            return KEY_SELECTED_MEDIA
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, such as pressing back in MediaListActivity, returns here without
        // finishing, so the user can open another album.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_PICK -> {
                // Forwards MediaListActivity's intent unchanged, so callers of this activity read
                // the same extra that MediaListActivity wrote.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            else -> return
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_media_pick)

        setTitle(StringRes.select_media)

        val ab = supportActionBar
        ab?.elevation = 0f
        ab?.setDisplayHomeAsUpEnabled(true)

        listViewAlbum.layoutManager = LinearLayoutManager(this)
        listViewAlbum.addItemDecoration(
            GridSpacingDecoration(
                0,
                DisplayUtil.dpToPx(1f).toInt()
            )
        )

        // The album list is loaded only when the permissions were granted; otherwise the screen
        // closes.
        RxPermissions(this)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (!granted) {
                    showToast(StringRes.permission_denied)
                    // Finishing without setResult leaves the caller with RESULT_CANCELED.
                    finish()
                    return@subscribe
                }
                MediaRepository.INSTANCE.loadMedia().bindToLifeCycle(this@MediaPickActivity)
                    .map {
                        val albumDtoList = mutableListOf<AlbumDto>()
                        // A null or empty media list yields an empty album list, so no ALL entry
                        // is built and it[0] is never read.
                        if (it.isNullOrEmpty()) return@map albumDtoList

                        // the first entry holds every medium, followed by one entry per album
                        albumDtoList.add(AlbumDto("ALL", getString(StringRes.view_all), it[0].path, it))
                        // toSet keeps first-seen order, so albums appear in the order of their
                        // first medium. For example, media a(f1), b(f2), c(f1) give ALL [a, b, c],
                        // then f1 [a, c], then f2 [b].
                        val albums = it.map { it.folderId }
                            .toSet()
                            .map { albumId ->
                                val mediasRelatedWithAlbum = it
                                    .filter { albumId == it.folderId }
                                    .toList()
                                // Every group holds at least the medium its id came from, so index
                                // 0 exists and supplies the album's name and cover path.
                                AlbumDto(
                                    albumId!!,
                                    mediasRelatedWithAlbum[0].folderName!!,
                                    mediasRelatedWithAlbum[0].path,
                                    mediasRelatedWithAlbum)
                            }
                            .toList()
                        albumDtoList.addAll(albums)
                        albumDtoList
                    }
                    .subscribe { albums ->
                        listViewAlbum.adapter = AlbumAdapter(albums)
                    }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * One row of the album list: the id MediaListActivity filters on, the display name, the cover
     * image path and the album's media, whose count the row shows.
     */
    data class AlbumDto (
        val albumId: String,
        val albumName: String,
        val path: String,
        val mediaEntities: List<MediaEntity>
    )

    inner class AlbumAdapter(private val albums: List<AlbumDto>) : RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>() {

        override fun getItemCount(): Int {
            return albums.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            return AlbumViewHolder(parent)
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            val itemView = holder.itemView
            val album = albums[position]

            Glide.with(itemView.context)
                .asBitmap()
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(album.path)
                .centerCrop()
                .into(itemView.iv_album)
            itemView.textViewAlbumName.text = album.albumName
            // The count is the size of the grouped list, so the ALL row shows the total number of
            // media.
            itemView.textViewAlbumPhotoCount.text = album.mediaEntities.size.toString()

            itemView.setOnClickListener(AlbumClickListener(album, position))
        }

        inner class AlbumClickListener(private val album: AlbumDto, private val position: Int) : View.OnClickListener {

            override fun onClick(v: View?) {
                // Sends the id MediaListActivity filters on and the name it uses as its title.
                // REQUEST_CODE_PICK routes its result back to onActivityResult.
                val intent = Intent(this@MediaPickActivity, MediaListActivity::class.java)
                intent.putExtra(MediaListActivity.getAlbumNameKey(), album.albumName)
                intent.putExtra(MediaListActivity.getAlbumIdKey(), album.albumId)
                startActivityForResult(intent, REQUEST_CODE_PICK)
            }
        }

        inner class AlbumViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_album, parent, false))
    }

}
