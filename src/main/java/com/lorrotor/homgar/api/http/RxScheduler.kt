package com.lorrotor.homgar.api.http

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The thread switches the streams compose: network calls and local (database and file) work run
 * on the io pool and deliver on the main thread.
 */
object RxScheduler {

    fun <T> Obs_io_main(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun <T> Obs_local_io_main(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    @JvmStatic
    fun <T> applySchedulers(upstream: Observable<T>): Observable<T> = upstream.compose(Obs_io_main())
}
