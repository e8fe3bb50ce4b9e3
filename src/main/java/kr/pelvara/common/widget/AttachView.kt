/*
 * A LinearLayout panel that replaces the soft keyboard under a chat input and offers tiles for
 * voice recording, gallery picking, photo and video capture, a camera notice flow, and face or
 * voice calls. The attach layout is inflated in onFinishInflate but only added and sized when
 * setMinScreenHeight first reports a height, which also wires every tile. Each tile first passes
 * through requestPermissionsIfNeeded and stops there when something is missing, so the user taps
 * again after granting. showPanel, hidePanel and togglePanel swap between panel and keyboard by
 * changing the window's soft input mode and this view's height, tracked in panelOpen.
 */
package kr.pelvara.common.widget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.ChattingController
import kr.pelvara.common.LayoutIds
import kr.pelvara.common.StringRes
import kr.pelvara.common.ViewIds
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.permission.PermissionFragment
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.twilio.TwilioConfirmDialog
import kr.pelvara.common.twilio.VoiceTalkDialog
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.DisplayUtil
import kr.pelvara.common.util.FileManager
import kr.pelvara.common.util.SrPreference
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.util.showKeyboard

/**
 * Built only from XML; setPresenter must be called before any tile that uses presenter is tapped,
 * since it is lateinit.
 */
class AttachView : LinearLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * True while the panel has a non-zero height; it guards showPanel and hidePanel against
     * running twice.
     */
    private var panelOpen: Boolean = false
    private var editText: EditText? = null
    /**
     * Smallest height reported so far; zero means setMinScreenHeight has not run yet.
     */
    private var minScreenHeight: Int = 0
    /**
     * Panel height derived in updateLayoutHeights; zero means showPanel falls back to the
     * keyboard.
     */
    private var layoutHeight: Int = 0

    private lateinit var presenter: ChattingController
    private lateinit var root: View

    /**
     * Returns true only when every permission is granted or skipped. On the first one still denied
     * it shows a PermissionFragment asking for the whole list, already granted ones included, and
     * returns false so the caller aborts; the host context must be an RxAppCompatActivity.
     */
    private fun requestPermissionsIfNeeded(vararg permissions: String): Boolean {
        for (permission in permissions) {
            // WRITE_EXTERNAL_STORAGE is not requested from Android Q on
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_DENIED
            ) {
                continue
            }

            val permissionRequestDialog = PermissionFragment().also {
                it.setOnConfirmListener {
                    ActivityCompat.requestPermissions(it.context as RxAppCompatActivity, permissions, 0)
                }
                it.setPermissions(permissions.toList())
            }
            (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                .add(permissionRequestDialog, "permissionRequestDialog")
                .commit()
            // Returns after the first denied permission, so only one dialog is added per tap.
            return false
        }
        return true
    }

    private fun updateLayoutHeights(minScreenHeight: Int) {
        this.minScreenHeight = minScreenHeight
        // Screen height minus the reported minimum minus an 80dp margin. For example, a 2000px
        // screen, a minimum of 1200 and 80dp equal to 220px give 580, so each row below is 290px.
        layoutHeight = DisplayUtil.getScreenHeight() - minScreenHeight - DisplayUtil.dpToPx(80f).toInt()

        val ugcAgreementContainer = findViewById<LinearLayout>(ViewIds.layoutAgreement)
        val hasAgreedToUgcAgreement = SrPreference.getBoolean("agreement.ugc", false)
        // The UGC agreement banner stays visible until the "agreement.ugc" preference is true.
        ugcAgreementContainer.visibility = if (hasAgreedToUgcAgreement) View.GONE else View.VISIBLE

        // The two tile rows split the panel height evenly; integer division drops an odd pixel.
        findViewById<LinearLayout>(ViewIds.layout1Floor).layoutParams.height = layoutHeight / 2
        findViewById<LinearLayout>(ViewIds.layout2Floor).layoutParams.height = layoutHeight / 2
        requestLayout()

        // Listeners are set again on each resize; each call replaces the previous listener, so
        // they do not stack.
        findViewById<LinearLayout>(ViewIds.layoutVoiceRecord).setOnClickListener {
            if (!requestPermissionsIfNeeded(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                return@setOnClickListener
            }
            // Recording itself is delegated to the presenter once audio and storage permissions
            // pass.
            presenter.recordAudio()
        }

        findViewById<LinearLayout>(ViewIds.layoutGallery).setOnClickListener {
            if (!requestPermissionsIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                return@setOnClickListener
            }
            val uploadIntent = Intent(context, MediaPickActivity::class.java)
            (context as Activity).startActivityForResult(uploadIntent, 0)
        }

        findViewById<LinearLayout>(ViewIds.layoutTakePhoto).setOnClickListener {
            if (!requestPermissionsIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            ) {
                return@setOnClickListener
            }
            // The camera app writes into this temp file through a FileProvider URI, because a raw
            // file path cannot be handed to another app; the result comes back with request code
            // 2.
            val file = FileManager.createTempImageFile()
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context, context.getString(StringRes.file_provider_authority), file)
            )
            (context as Activity).startActivityForResult(intent, 2)
        }

        findViewById<LinearLayout>(ViewIds.layoutTakeVideo).setOnClickListener {
            if (!requestPermissionsIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            ) {
                return@setOnClickListener
            }
            // The video cache is cleared before a new target file is created, so only the newest
            // recording stays there.
            FileManager.clearVideoCache()
            val file = FileManager.createVideoFileInVideoDir()
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context, context.getString(StringRes.file_provider_authority), file)
            )
            // A quality of 0 asks the camera app for low-quality video; the result returns with
            // request code 3.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            (context as Activity).startActivityForResult(intent, 3)
        }

        findViewById<LinearLayout>(ViewIds.layoutCameraConfirm).setOnClickListener {
            if (!requestPermissionsIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            ) {
                return@setOnClickListener
            }
            // Capture only starts after the user confirms the notice; cancel does nothing, and the
            // result uses request code 4.
            AlertDialog.Builder(context)
                .setTitle(StringRes.camera_notice_title)
                .setMessage(StringRes.camera_notice_message)
                .setPositiveButton(StringRes.confirm) { _, _ ->
                    val file = FileManager.createTempImageFile()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context, context.getString(StringRes.file_provider_authority), file)
                    )
                    (context as Activity).startActivityForResult(intent, 4)
                }.setNegativeButton(StringRes.cancel, null)
                .show()
        }

        findViewById<LinearLayout>(ViewIds.layoutCall).setOnClickListener {
            // The list order fixes the meaning of which below: index 0 is face talk and index 1 is
            // voice talk.
            val list: List<String> = listOf(ContextHolder.getString(StringRes.face_talk), ContextHolder.getString(StringRes.voice_talk))
            val callTypeSelectDialog = ListDialogFragment(
                list, null, null,
                { _, which: Int ->
                    when (which) {
                        0 -> {
                            if (!requestPermissionsIfNeeded(
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAMERA
                                )
                            ) {
                                return@ListDialogFragment
                            }
                            val confirmDialog = TwilioConfirmDialog()
                            confirmDialog.chattingPresenter = presenter
                            confirmDialog.isFreeMode = false

                            // The flatMap runs the point-property request only after the user is
                            // loaded, so both fields are set before the success callback adds the
                            // dialog; face talk needs audio and camera.
                            ApiClient.getChattingApi().getRanchatUser()
                                .doOnNext { confirmDialog.userDto = it }
                                .flatMap { ApiClient.getChattingApi().getPointProperty() }
                                .doOnNext { confirmDialog.requiredPoint = it.faceTalkPrice }
                                .processWithProgress(context, {
                                    (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                                        .add(confirmDialog, "twilioFacetalkDescriptionDialog")
                                        .commit()
                                })
                        }
                        1 -> {
                            if (!requestPermissionsIfNeeded(Manifest.permission.RECORD_AUDIO)) {
                                return@ListDialogFragment
                            }
                            val confirmDialog = VoiceTalkDialog()
                            confirmDialog.presenter = presenter
                            confirmDialog.isFreeMode = false

                            // Same sequence as face talk, but only audio permission is needed and
                            // the voice price is used.
                            ApiClient.getChattingApi().getRanchatUser()
                                .doOnNext { confirmDialog.currentUser = it }
                                .flatMap { ApiClient.getChattingApi().getPointProperty() }
                                .doOnNext { confirmDialog.pointCost = it.voiceTalkPrice }
                                .processWithProgress(context, {
                                    (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                                        .add(confirmDialog, "twilioVoiceTalkDescriptionDialog")
                                        .commit()
                                })
                        }
                    }
                },
                { it }
            )
            (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                .add(callTypeSelectDialog, "CallTypeSelectDialog")
                .commit()
        }

        findViewById<Button>(ViewIds.buttonAgree).setOnClickListener {
            val ugcAgreementContainer = findViewById<LinearLayout>(ViewIds.layoutAgreement)
            ugcAgreementContainer.visibility = View.GONE
            // Persisting true keeps the banner hidden on later resizes and restarts.
            SrPreference.putBoolean("agreement.ugc", true)
        }
    }

    /**
     * With removeFlag false no relayout is requested here; togglePanel uses this before bringing
     * the keyboard back.
     */
    fun hidePanel(removeFlag: Boolean = true) {
        if (!panelOpen) return

        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        layoutParams.height = 0
        panelOpen = false

        if (removeFlag) {
            requestLayout()
        }
    }

    /**
     * Returns true when the back press was consumed by closing the panel.
     */
    fun handleBackPress(): Boolean {
        return if (panelOpen) {
            hidePanel()
            true
        } else {
            false
        }
    }

    fun showPanel() {
        if (panelOpen) {
            return
        }
        // Without a measured height the panel cannot open, so the keyboard is shown instead.
        if (layoutHeight == 0) {
            editText?.let { it.showKeyboard() }
            return
        }
        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        layoutParams.height = layoutHeight
        panelOpen = true

        DisplayUtil.hideKeyboard(this)

        requestLayout()
    }

    fun togglePanel() {
        if (panelOpen) {
            hidePanel(false)
            editText?.let { it.showKeyboard() }
        } else {
            showPanel()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflated with no parent; it is attached later in setMinScreenHeight, which must not run
        // before this.
        root = LayoutInflater.from(context).inflate(LayoutIds.layout_attach_view, null)
    }

    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    /**
     * Heights only shrink: a larger value is ignored once set. Root is added once, on the first
     * report; while the height is still zero, a later report sizes it again.
     */
    fun setMinScreenHeight(minScreenHeight: Int) {
        // For example, a first report of 1200 fails this test against 0 and takes the branch
        // below; a later 1100 resizes, and a later 1300 is ignored.
        if (minScreenHeight < this.minScreenHeight) {
            updateLayoutHeights(minScreenHeight)
        } else if (this.minScreenHeight == 0) {
            // The parent check keeps the layout from being added twice.
            if (root.parent == null) addView(root)
            updateLayoutHeights(minScreenHeight)
        }
    }

    fun setPresenter(presenter: ChattingController) {
        this.presenter = presenter
    }
}
