/*
 * Extension functions that unwrap server response streams into Optional-wrapped data: the matching
 * transformer's handleResult runs first, then RxScheduler.Obs_io_main() is composed. BaseResponse
 * and BaseCodeResponse streams each use their own transformer.
 */
package com.lorrotor.homgar.api.http

import com.lorrotor.homgar.api.http.response.base.BaseCodeResponse
import com.lorrotor.homgar.api.http.response.base.BaseResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.api.http.response.base.ResponseCodeTransformer
import com.lorrotor.homgar.api.http.response.base.ResponseTransformer

import io.reactivex.Observable
@Synchronized
fun <T> Observable<BaseResponse<T>>.configuration(): Observable<Optional<T>> {
    return this
        .compose(ResponseTransformer.handleResult())
        .compose(RxScheduler.Obs_io_main());
}

@Synchronized
fun <T> Observable<BaseCodeResponse<T>>.configurationCode() : Observable<Optional<T>>  {
    return this
        .compose(ResponseCodeTransformer.handleResult())
        .compose(RxScheduler.Obs_io_main());
}
/**
 * JvmName avoids a clash, since the extension above compiles to the same static signature.
 */
@JvmName("configurationOf") fun <T> configuration(observable: Observable<BaseResponse<T>>): Observable<Optional<T>> = observable.configuration()
