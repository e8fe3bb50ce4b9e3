package kr.pelvara.common.util

import android.content.Context
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import kr.pelvara.common.http.RetrofitManager

/**
 * The result runs completable first and then other.
 */
operator fun Completable.plus(other: Completable): Completable = andThen(other)

/**
 * onError takes no argument, so callers can react to a failure but never see the throwable. Both
 * callbacks default to null.
 */
fun Completable.processWithProgress(context: Context, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    // Shows the progress dialog and offers Retry on failure; HTTP errors keep their default
    // handling, whose flag meanings live in RetrofitManager.
    RetrofitManager.process(context, this, onSuccess, onError, showProgress = true, retry = true)

fun Completable.processNoAlert(context: Context, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    // All three flags are false here, unlike process, which sets the second flag to true.
    RetrofitManager.process(context, this, onSuccess, onError, false, false, false)

/**
 * The defaults help only Kotlin callers; Java callers pass all three arguments.
 */
fun Completable.process(context: Context, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    // Only the second flag is true, which is all that sets this apart from processNoAlert.
    RetrofitManager.process(context, this, onSuccess, onError, false, true, false)
