/*
 * Shows the media of one album in a three-column grid and returns the medium the user taps to the
 * activity that started it. onCreate reads the album id and name from the intent extras. It loads
 * all media from MediaRepository on an IO thread and, back on the main thread, installs a
 * MediaAdapter holding either every medium or only those whose folderId equals the album id. Each
 * bound cell sizes its thumbnail to a third of the screen width and labels videos with their
 * length and GIFs with a mark. Its click listener puts the chosen MediaEntity into the result
 * under MediaPickActivity's key and finishes.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_media_list.*
import kotlinx.android.synthetic.main.item_media.view.*
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.util.dpToPx
import kr.pelvara.common.widget.GridSpacingDecoration
import java.util.Locale

class MediaListActivity : RxAppCompatActivity() {

    companion object {
        private val KEY_ALBUM_NAME = "key.album.name"
        private val KEY_ALBUM_ID = "key.album.id"

        /**
         * The keys stay private; MediaPickActivity fetches them through these getters, so the
         * extras it writes are read here under the same names.
         */
        fun getAlbumIdKey(): String {
            return KEY_ALBUM_ID
        }

        fun getAlbumNameKey(): String {
            return KEY_ALBUM_NAME
        }
    }

    /**
     * Holds the media-load subscription so onDestroy can dispose it; it stays null until onCreate
     * subscribes.
     */
    private var mediaLoad: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_media_list)

        val ab = supportActionBar
        ab?.elevation = 0f
        ab?.setDisplayHomeAsUpEnabled(true)

        val albumId = intent.getStringExtra(KEY_ALBUM_ID)
        // Disposed in onDestroy, so a load still running then never reaches this screen's views.
        mediaLoad = MediaRepository.INSTANCE.loadMedia()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { mediaEntities ->
                // "ALL" shows every medium, any other id only the media of that album
                if ("ALL" == albumId) {
                    // "ALL" is the id MediaPickActivity gives its first, all-media album entry.
                    gridViewPhoto.adapter = MediaAdapter(mediaEntities)
                } else {
                    // Keeps the repository's order: with media in folders f1, f2, f1 and albumId
                    // f1, the grid shows the first and third medium.
                    gridViewPhoto.adapter = MediaAdapter(mediaEntities
                        .filter { albumId == it.folderId }
                        .toList()
                    )
                }
            }

        title = intent.getStringExtra(KEY_ALBUM_NAME)
        // Three columns, matching the thumbnail size of screen width divided by three in
        // MediaAdapter.
        gridViewPhoto.layoutManager = GridLayoutManager(this, 3)
        gridViewPhoto.addItemDecoration(
            GridSpacingDecoration(
                1.dpToPx(),
                1.dpToPx()
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaLoad?.dispose()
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

    inner class MediaAdapter(private val mediaList: List<MediaEntity>) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

        /**
         * Computed once per adapter; on a screen 1080 pixels wide each thumbnail is 360 by 360
         * pixels.
         */
        private val thumbnailSize = DisplayUtil.getScreenWidth() / 3

        override fun getItemCount(): Int {
            return mediaList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
            return MediaViewHolder(parent)
        }

        override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
            val itemView = holder.itemView
            val mediaEntity = mediaList[position]

            // Set on every bind, before Glide loads into the view, so recycled cells also keep the
            // square size.
            itemView.imageViewPhoto.layoutParams.width = thumbnailSize
            itemView.imageViewPhoto.layoutParams.height = thumbnailSize

            // INVISIBLE keeps the label's space in the layout, while the GIF mark below uses GONE
            // and gives its space up.
            itemView.textViewVideoDescription.visibility = if (mediaEntity.isVideo) View.VISIBLE else View.INVISIBLE
            if (mediaEntity.isVideo) {
                // Treats duration as milliseconds: 125000 gives 125 s, so minutes 2 and seconds 5,
                // shown as "[02:05]" after the video label. Minutes are not wrapped at 60, so an
                // 80-minute video shows 80.
                val seconds = (mediaEntity.duration!! / 1000).toInt() % 60
                val minutes = (mediaEntity.duration!! / 1000).toInt() / 60
                itemView.textViewVideoDescription.text = String.format(Locale.getDefault(), "%s [%02d:%02d]",
                    getString(StringRes.video),
                    minutes,
                    seconds
                )
            }

            itemView.textViewGifMark.visibility = if (!mediaEntity.isGif) View.GONE else View.VISIBLE
            // asBitmap decodes a still image, so a GIF appears as a single frame.
            Glide.with(itemView.context)
                .asBitmap()
                .transition(BitmapTransitionOptions.withCrossFade())
                .load(mediaEntity.path)
                .centerCrop()
                .into(itemView.imageViewPhoto!!)

            itemView.setOnClickListener(MediaItemClickListener(mediaEntity, position))
        }

        inner class MediaItemClickListener(private val mediaEntity: MediaEntity, private val position: Int) : View.OnClickListener {

            override fun onClick(v: View?) {
                // videos larger than 30 MB are refused
                if (mediaEntity.isVideo && mediaEntity.file.length() > 30 * 1024 * 1024) {
                    // 30 * 1024 * 1024 is 31,457,280 bytes, and a video of exactly that size is
                    // still accepted. The toast leaves this screen open for another choice.
                    Toast.makeText(this@MediaListActivity, StringRes.video_too_large, Toast.LENGTH_SHORT).show()
                    return
                }

                // The MediaEntity travels as an intent extra under MediaPickActivity's key, and
                // MediaPickActivity passes this intent on unchanged as its own result.
                val resultIntent = Intent()
                resultIntent.putExtra(MediaPickActivity.getSelectedMediaKey(), mediaEntity)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

        inner class MediaViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutIds.item_media, parent, false))
    }
}
