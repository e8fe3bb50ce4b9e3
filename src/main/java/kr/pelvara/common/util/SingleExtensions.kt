/*
 * Observable helpers. bindToLifeCycle subscribes on the computation pool, delivers on the main
 * thread and ties the stream to the activity's lifecycle. The three process variants all hand the
 * stream and callbacks to RetrofitManager.process and differ only in their flags.
 * processWithProgress sets showProgress and retry, processNoAlert passes three false flags, and
 * process passes only the middle flag as true.
 */
package kr.pelvara.common.util

import android.content.Context
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kr.pelvara.common.http.RetrofitManager

fun <T : Any> Observable<T>.bindToLifeCycle(activity: RxAppCompatActivity): Observable<T> =
    subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle())

fun <T : Any> Observable<T>.processWithProgress(context: Context, onSuccess: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    // Shows the progress dialog and offers Retry on failure; HTTP errors keep their default
    // handling, whose flag meanings live in RetrofitManager.
    RetrofitManager.process(context, this, onSuccess, onError, showProgress = true, retry = true)

fun <T : Any> Observable<T>.processNoAlert(context: Context, onSuccess: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    RetrofitManager.process(context, this, onSuccess, onError, false, false, false)

fun <T : Any> Observable<T>.process(context: Context, onSuccess: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    RetrofitManager.process(context, this, onSuccess, onError, false, true, false)
