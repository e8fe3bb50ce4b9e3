/*
 * Runs Rx network work for the UI. process schedules a task on the main thread that may show a
 * transparent progress dialog, subscribes the Completable or Observable on the io scheduler, and
 * delivers results back on the main thread. A failure goes to the first of these that applies: a
 * retry dialog when retry is set, a fixed error dialog for HTTP 400, 401 or 426 when
 * handleHttpError is set, or onFail. One Retrofit instance, built when the object initializes,
 * shares a single OkHttp client whose interceptor adds session and device headers to each request.
 * chattingApi creates services from that instance, and the Gson instance here reads server error
 * bodies into ErrorDto for dialog text.
 */
package kr.pelvara.common.http

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kr.pelvara.common.R
import kr.pelvara.common.chatting.http.ChatApi
import kr.pelvara.common.common.ContextHolder
import kr.pelvara.common.common.SessionInfo
import kr.pelvara.common.util.RootDetector
import kr.pelvara.common.util.SrPreference
import kr.pelvara.common.util.isAvailablePlayStore
import kr.pelvara.common.util.versionCode
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Retrofit wrapper manager
 */
object RetrofitManager {
    /**
     * Used only to read error bodies; the Retrofit converter builds its own Gson with a date
     * format.
     */
    private val gson = Gson()

    /**
     * Assigned by initRetrofit in the init block, which runs when the object is first accessed, so
     * chattingApi reads it only after it is set.
     */
    private lateinit var chattingAdapter: Retrofit

    init {
        initRetrofit()
    }

    /**
     * 에러메시지 포멧을 파싱합니다.
     */
    private fun parseErrorBody(httpException: HttpException): String {
        // OkHttp's string() reads and closes the body stream, so an error body can be read once
        // per response. A missing response or body falls through to the generic bad-request text.
        val body = httpException.response()?.errorBody()?.string()
        return if (body != null) {
            // Gson gives null for an empty body and can leave a non-null Kotlin field null when the
            // JSON lacks it, so this elvis operator can fire even though message is typed non-null.
            val message = gson.fromJson(body, ErrorDto::class.java)?.message
            message ?: ContextHolder.getString(R.string.bad_request)
        } else {
            ContextHolder.getString(R.string.bad_request)
        }
    }

    /**
     * 예외로부터 에러메시지를 가져옵니다.
     */
    private fun getErrorMessage(e: Exception): String? {
        // Maps an exception to user text. Unreachable-network errors and HTTP 400, 401, 404 and
        // 500 get fixed or server-supplied strings; anything else falls back to the exception's
        // own message, which may be null.
        val result: String?

        when (e) {
            is ConnectException, is UnknownHostException -> {
                result = ContextHolder.getString(R.string.network_error)
            }
            is HttpException -> {
                result = when (e.code()) {
                    // Only a 400 reads the server's JSON message. For example, a 403 takes the
                    // else branch and shows Retrofit's HttpException message, which has the form
                    // HTTP 403 followed by the status text.
                    400 -> parseErrorBody(e)
                    401 -> ContextHolder.getString(R.string.unauthorized_message)
                    404 -> ContextHolder.getString(R.string.not_found)
                    500 -> ContextHolder.getString(R.string.server_error)
                    else -> {
                        if (e is SocketTimeoutException) {
                            ContextHolder.getString(R.string.timeout)
                        } else {
                            e.message
                        }
                    }
                }
            }
            else -> {
                result = if (e is SocketTimeoutException) {
                    ContextHolder.getString(R.string.timeout)
                } else {
                    e.message
                }
            }
        }

        return result
    }

    /**
     * Http 예외에 따른 에러 다이얼로그를 출력합니다.
     */
    private fun showErrorDialog(context: Context, httpException: HttpException, onFail: (() -> Unit)?): Boolean {
        // Title, message, button and listener are filled only for 400, 401 and 426. A non-null
        // listener marks that a dialog is wanted, and the Boolean result tells the caller the
        // error was handled here, so the caller skips its own onFail.
        var title: String? = null
        var message: String? = null
        var ok: String? = null
        var listener: DialogInterface.OnClickListener? = null

        when (httpException.code()) {
            400 -> {
                title = ContextHolder.getString(R.string.bad_request)
                // Reading the body can throw IOException; the message then falls back to the
                // status text of the HTTP response.
                message = try {
                    val body = httpException.response()?.errorBody()?.string()
                    if (body != null) {
                        // If the server sends an empty body or no message field, the dialog message
                        // is empty rather than null.
                        gson.fromJson(body, ErrorDto::class.java)?.message ?: ""
                    } else {
                        ""
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    httpException.message()
                }

                ok = ContextHolder.getString(R.string.confirm)

                // Confirming a 400 dialog runs onFail, so the failure callback waits until the
                // user acknowledges the error.
                listener = ErrorCallbackClickListener(onFail)
            }
            401 -> {
                title = ContextHolder.getString(R.string.unauthorized_title)
                message = ContextHolder.getString(R.string.unauthorized_message)
                ok = ContextHolder.getString(R.string.confirm)

                // Confirming a 401 dialog finishes the screen when the context is an Activity;
                // onFail is not called on this path.
                listener = FinishClickListener(context)
            }
            426 -> {
                title = ContextHolder.getString(R.string.update_required_title)
                message = ContextHolder.getString(R.string.update_required_message)
                ok = ContextHolder.getString(R.string.update)

                // Confirming a 426 dialog opens the store listing and then runs onFail.
                listener = UpgradeClickListener(context, onFail)
            }
            else -> {
                // do nothing
            }
        }

        if (listener != null) {
            try {
                // setCancelable(false) stops back presses and outside taps, so the positive button
                // is the only way for the user to close the dialog.
                AlertDialog.Builder(context).apply {
                    setTitle(title)
                    setMessage(message)
                    setCancelable(false)
                    setPositiveButton(ok, listener)
                    show()
                }
            } catch (e: Exception) {
                // If building or showing the dialog throws, for example when the window token is
                // no longer valid, a short toast shows the message instead; with no dialog, the
                // listener and so onFail never run for this error.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }

            // Returns true whether a dialog or only the toast appeared.
            return true
        } else {
            return false
        }
    }

    private fun initRetrofit() {
        val builder = OkHttpClient.Builder().apply {
            // Connect, read and write each time out after 15 seconds.
            connectTimeout(15L, TimeUnit.SECONDS)
            readTimeout(15L, TimeUnit.SECONDS)
            writeTimeout(15L, TimeUnit.SECONDS)
            // The interceptor runs on every request made through this client.
            addInterceptor(HeaderInterceptor())
        }

        chattingAdapter = Retrofit.Builder().apply {
            // The system property api.base.url points the app at another server (a test's or a
            // local stand-in's); without it the service URL is used.
            baseUrl(System.getProperty("api.base.url", "https://api.service.example/"))
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            // The converter's Gson reads and writes dates as ISO-style timestamps with
            // milliseconds and a numeric zone offset.
            addConverterFactory(GsonConverterFactory.create(GsonBuilder().apply {
                setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            }.create()))
            client(builder.build())
        }.build()
    }

    /**
     * Any context that is not an RxAppCompatActivity counts as active; only a finishing
     * RxAppCompatActivity counts as inactive.
     */
    private fun isActive(context: Context): Boolean = context !is RxAppCompatActivity || !context.isFinishing

    //region Completable Functions
    /**
     * [Completable]을 main thread 에서 구독합니다.
     *
     * show error dialog when http errors response code is 400, 401, and 426.
     * otherwise execute onFail callback
     *
     * @return subscription 을 리턴합니다.
     */
    fun process(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)? = null,
        onFail: (() -> Unit)? = null,
        showProgress: Boolean = false,
        handleHttpError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        // Runs the whole pipeline as a task on the main thread, so dialogs and lifecycle observers
        // are built on the UI thread whatever thread calls this. The returned Disposable cancels
        // that scheduled task and the network subscription started inside it.
        val disposables = CompositeDisposable()
        disposables.add(AndroidSchedulers.mainThread().scheduleDirect(
            CompletableProcess(
                context,
                showProgress,
                completable,
                onSuccess,
                retry,
                onFail,
                handleHttpError,
                disposables
            )
        ))
        // The task receives this same composite and adds the network subscription to it later.
        // Because a disposed CompositeDisposable disposes anything added afterwards, disposing
        // before the task runs also cancels that subscription.
        return disposables
    }

    /**
     * Runnable that process posts to the main thread; it carries the caller's arguments and the
     * shared composite.
     */
    private class CompletableProcess(
        private val context: Context,
        private val showProgress: Boolean,
        private val completable: Completable,
        private val onSuccess: (() -> Unit)?,
        private val retry: Boolean,
        private val onFail: (() -> Unit)?,
        private val handleHttpError: Boolean,
        private val disposables: CompositeDisposable
    ) : Runnable {

        override fun run() {
            // The dialog is always created so the lifecycle observer and callbacks have one to
            // check, but it is shown only when showProgress is set and the context is active.
            val progressDialog = Dialog(context)

            if (showProgress && isActive(context)) {
                progressDialog.apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(ProgressBar(context))
                    show()
                    setCancelable(false)
                    // These window calls remove the dialog's frame and dimming, leaving just the
                    // spinner over the screen.
                    window!!.decorView.setBackgroundResource(R.color.transparent)
                    window!!.setDimAmount(0f)
                    window!!.setBackgroundDrawableResource(R.color.transparent)
                }
            }

            val observer = CompletableDialogDismissObserver(progressDialog)
            if (context is RxAppCompatActivity) {
                // Dismisses the progress dialog when the activity is destroyed, so the window does
                // not outlive its activity. One observer is added per call and removed when it ends.
                context.lifecycle.addObserver(observer)
            }

            // subscribeOn runs the work on the io scheduler, and observeOn returns both callbacks
            // to the main thread, where dialogs and UI callbacks must run.
            disposables.add(completable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { (context as? RxAppCompatActivity)?.lifecycle?.removeObserver(observer) }
                .subscribe(
                    {
                        // onSuccess runs before the progress dialog is dismissed.
                        onSuccess?.invoke()

                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                    },
                    onErrorConsumer@{
                        // The spinner is dismissed before any further dialog or callback.
                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }

                        when {
                            // retry takes precedence over handleHttpError: every error, HTTP or
                            // not, goes to the retry dialog, and onFail is then left to that
                            // dialog's buttons.
                            retry -> {
                                showRetryDialog(context, completable, onSuccess, onFail, showProgress, it as Exception)
                                return@onErrorConsumer
                            }
                            // showErrorDialog is evaluated last, so it runs only for an
                            // HttpException with handling enabled. A false result, such as for a
                            // 404 or 500, falls through to onFail.
                            it is HttpException && handleHttpError && showErrorDialog(context, it, onFail) -> return@onErrorConsumer
                        }

                        onFail?.invoke()
                    }
                ))
        }
    }

    private fun showRetryDialog(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)?,
        onFail: (() -> Unit)?,
        showProgress: Boolean,
        e: Exception
    ) {
        // Nothing is shown for a finishing activity, so in that case neither a retry nor onFail
        // happens.
        if (!isActive(context)) {
            return
        }

        // A 426 skips the retry dialog and shows the update dialog instead, whose button opens the
        // store and then runs onFail.
        if (e is HttpException && e.code() == 426) {
            showErrorDialog(context, e, onFail)
            return
        }

        // Exceptions from building or showing the dialog are ignored, and in that case no callback
        // runs.
        try {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.error_title)
                // getErrorMessage may return null, which leaves the dialog without a message.
                setMessage(getErrorMessage(e))
                setCancelable(false)
                setPositiveButton(R.string.retry, RetryCompletableClickListener(context, completable, onSuccess, onFail, showProgress))
                setNegativeButton(R.string.cancel, DismissCallbackClickListener(onFail))
                show()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 재시도 버튼을 누르면 다시 처리합니다.
     */
    private class RetryCompletableClickListener(
        private val context: Context,
        private val completable: Completable,
        private val onSuccess: (() -> Unit)?,
        private val onFail: (() -> Unit)?,
        private val showProgress: Boolean
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Starts a fresh process with retry set and handleHttpError at its default, so
            // repeated failures keep offering this dialog. Each press creates a new Disposable
            // that the original caller never receives.
            process(context, completable, onSuccess, onFail, showProgress, retry = true)
        }
    }

    private class DismissCallbackClickListener(private val onFail: (() -> Unit)?) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Cancel on the retry dialog reports the failure to the caller.
            onFail?.invoke()
        }
    }

    /**
     * Added only for an RxAppCompatActivity and removed in doFinally. On ON_DESTROY it dismisses
     * the progress dialog if it is still showing; it does not dispose the subscription.
     */
    class CompletableDialogDismissObserver(private val dialog: Dialog) : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }
    //endregion

    //region Observable Functions
    /**
     * [Observable]을 main thread 에서 구독합니다.
     *
     * show error dialog when http errors response code is 400, 401, and 426.
     * otherwise execute onFail callback
     *
     * @return subscription 을 리턴합니다.
     */
    fun <T : Any> process(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)? = null,
        onFail: (() -> Unit)? = null,
        showProgress: Boolean = false,
        handleHttpError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        // Same scheduling as the Completable overload: the returned composite holds the
        // main-thread task and, once that task runs, the subscription.
        val disposables = CompositeDisposable()
        disposables.add(AndroidSchedulers.mainThread().scheduleDirect(
            ObservableProcess(
                context,
                showProgress,
                observable,
                onSuccess,
                retry,
                onFail,
                handleHttpError,
                disposables
            )
        ))
        return disposables
    }

    /**
     * 기본으로 진행 다이얼로그를 보여주며 [Observable]을 처리합니다.
     */
    fun <T : Any> processWithProgress(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)? = null,
        onFail: (() -> Unit)? = null,
        showProgress: Boolean = true,
        handleHttpError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        // Differs from process only in that showProgress defaults to true.
        return process(context, observable, onSuccess, onFail, showProgress, handleHttpError, retry)
    }

    private class ObservableProcess<T : Any>(
        private val context: Context,
        private val showProgress: Boolean,
        private val observable: Observable<T>,
        private val onSuccess: ((T) -> Unit)?,
        private val retry: Boolean,
        private val onFail: (() -> Unit)?,
        private val handleHttpError: Boolean,
        private val disposables: CompositeDisposable
    ) : Runnable {
        override fun run() {
            val progressDialog = Dialog(context)

            if (showProgress && isActive(context)) {
                progressDialog.apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(ProgressBar(context))
                    show()
                    setCancelable(false)
                    window!!.decorView.setBackgroundResource(R.color.transparent)
                    window!!.setDimAmount(0f)
                    window!!.setBackgroundDrawableResource(R.color.transparent)
                }
            }

            // Registered and removed the same way as in the Completable path, so the spinner does
            // not outlive a destroyed activity.
            val observer = ObservableDialogDismissObserver(progressDialog)
            if (context is RxAppCompatActivity) {
                context.lifecycle.addObserver(observer)
            }

            disposables.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { (context as? RxAppCompatActivity)?.lifecycle?.removeObserver(observer) }
                .subscribe(
                    {
                        // onSuccess runs for each emitted item, and the spinner stays up until
                        // completion or error rather than closing after the first item.
                        onSuccess?.invoke(it)
                    },
                    onErrorConsumer@{
                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }

                        when {
                            retry -> {
                                showRetryDialogForObservable(context, observable, onSuccess, onFail, showProgress, it as Exception)
                                return@onErrorConsumer
                            }
                            it is HttpException && handleHttpError && showErrorDialog(context, it, onFail) -> return@onErrorConsumer
                        }

                        onFail?.invoke()
                    },
                    {
                        // On the success path this completion handler is the only place the
                        // spinner closes; the caller is not notified of completion.
                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                    }
                ))
        }
    }

    private fun <T : Any> showRetryDialogForObservable(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)?,
        onFail: (() -> Unit)?,
        showProgress: Boolean,
        e: Exception
    ) {
        // Like showRetryDialog, nothing is shown and no callback runs for a finishing activity.
        if (!isActive(context))
            return

        if (e is HttpException && e.code() == 426) {
            showErrorDialog(context, e, onFail)
            return
        }

        try {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.error_title)
                setMessage(getErrorMessage(e))
                setCancelable(false)
                setPositiveButton(R.string.retry, RetryObservableClickListener(context, observable, onSuccess, onFail, showProgress))
                // Cancel runs onFail, the same as in the Completable retry dialog.
                setNegativeButton(R.string.cancel, CancelCallbackClickListener(onFail))
                show()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 재시도 버튼을 누르면 다시 처리합니다.
     */
    private class RetryObservableClickListener<T : Any>(
        private val context: Context,
        private val observable: Observable<T>,
        private val onSuccess: ((T) -> Unit)?,
        private val onFail: (() -> Unit)?,
        private val showProgress: Boolean
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Subscribes to the same Observable again. For a cold Observable, such as one from
            // Retrofit's call adapter, each subscription sends the request again.
            process(context, observable, onSuccess, onFail, showProgress, retry = true)
        }
    }

    private class CancelCallbackClickListener(private val onFail: (() -> Unit)?) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            onFail?.invoke()
        }
    }

    class ObservableDialogDismissObserver(private val dialog: Dialog) : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }
    //endregion

    /**
     * Chatting API
     */
    val chattingApi: ChatApi
        get() = synchronized(this) {
            // Each read creates a new ChatApi proxy from the single Retrofit instance, with
            // creation serialized on the object's monitor.
            chattingAdapter.create(ChatApi::class.java)
        }

    private class ErrorCallbackClickListener(private val onFail: (() -> Unit)?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Runs onFail when the 400 dialog is confirmed.
            onFail?.invoke()
        }
    }

    private class FinishClickListener(private val context: Context) : DialogInterface.OnClickListener {
        /**
         * Only an Activity context is finished; for any other context the button just closes the
         * dialog.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            (context as? Activity)?.finish()
        }
    }

    private class UpgradeClickListener(private val context: Context, private val onFail: (() -> Unit)?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // This opens the Play Store listing for this package. With no store app for market
            // URIs nothing opens, and onFail still runs.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("market://details?id=${context.packageName}") })
            } catch (e: ActivityNotFoundException) {
            }
            onFail?.invoke()
        }
    }

    /**
     * Application 별로 공통적으로 쓰는 헤더를 관리합니다.
     */
    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // Copies the outgoing request and adds headers to the copy. OkHttp's addHeader
            // appends, so a header already on the request gains a second value instead of being
            // replaced.
            val original = chain.request()
            val builder = original.newBuilder()
            with(builder) {
                // Language and country come from the session locale; for example, a Korean locale
                // in Korea gives ko and KR.
                addHeader("USER-LOCALE", SessionInfo.getLocale().language)
                addHeader("USER-COUNTRY", SessionInfo.getLocale().country)
                addHeader("USER-UNIQUE-KEY", SessionInfo.getUniqueKey())
                addHeader("USER-DEVICE", Build.DEVICE)
                addHeader("USER-MANUFACTURER", Build.MANUFACTURER)
                // Sends the literal none when no language preference is stored.
                addHeader("USER-LANGUAGE", SrPreference.getString("priority.select.language", "none"))
                addHeader("USER-VERSION", ContextHolder.getContext().versionCode.toString())
                addHeader("USER-CLIENT", ContextHolder.getString(R.string.client_type))
                // A missing push token is sent as an empty value, so the header is always present.
                addHeader("USER-TOKEN", FirebaseInstanceId.getInstance().token ?: "")
                // These device checks run again for every request and are sent as the strings true
                // or false.
                addHeader("USER-ROOTING", if (RootDetector.isRooted()) "true" else "false")
                addHeader("USER-PLAY-STORE", if (ContextHolder.getContext().isAvailablePlayStore()) "true" else "false")
                addHeader("X-USER-USING-VPN", if (RootDetector.isVpnConnected()) "true" else "false")
            }

            // The modified request continues down the chain, and its response is returned
            // unchanged.
            return chain.proceed(builder.build())
        }
    }

    //region ErrorDto
    @Keep
    data class ErrorDto(val message: String)
    //endregion
}
