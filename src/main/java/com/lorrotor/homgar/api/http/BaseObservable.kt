package com.lorrotor.homgar.api.http

import com.lorrotor.homgar.api.http.response.base.BaseCodeResponse
import com.lorrotor.homgar.api.http.response.base.BaseResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.api.http.response.base.ResponseCodeTransformer
import com.lorrotor.homgar.api.http.response.base.ResponseTransformer

import ih.g_2

@Synchronized
fun <T> g_2<BaseResponse<T>>.configuration(): g_2<Optional<T>> {
    // The response is unwrapped into Optional first, then the scheduler transformer is applied.
    return this
        .e(ResponseTransformer.handleResult())
        .e(RxScheduler.Obs_io_main());
}

@Synchronized
fun <T> g_2<BaseCodeResponse<T>>.configurationCode() : g_2<Optional<T>>  {
    // Same order as configuration, but with the code-based response transformer.
    return this
        .e(ResponseCodeTransformer.handleResult())
        .e(RxScheduler.Obs_io_main());
}
