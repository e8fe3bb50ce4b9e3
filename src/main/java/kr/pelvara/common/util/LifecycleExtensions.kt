package kr.pelvara.common.util

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Bind lifecycle to Rx stream emitter.
 */

/**
 * Subscribes on a background scheduler and delivers results on the Android main thread. The
 * stream is also bound to the activity's lifecycle, so it stops with that activity.
 */
fun <T : Any> Single<T>.bindToLifeCycle(activity: RxAppCompatActivity): Single<T> =
    subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle())
