/*
 * Handles BaseResponse envelopes the same way ResponseCodeTransformer handles BaseCodeResponse.
 * Upstream throwables are rewrapped by CustomException, the server timestamp is stored in
 * Business, and selected result codes trigger EventBus messages. Code 0 yields a single Optional
 * payload, and any other code fails with an ApiException. In addition, ResponseMapper copies the
 * envelope's ts into DeviceStatus and MaintenanceResponse payloads before the code is checked.
 * Unlike the code variant, the failing ApiException here carries no payload.
 */
package com.lorrotor.homgar.api.http.response.base

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.exception.CustomException
import com.lorrotor.homgar.api.http.response.MaintenanceResponse
import com.lorrotor.homgar.bean.DeviceStatus
import com.lorrotor.homgar.msg.Action
import org.greenrobot.eventbus.EventBus
import app.dispatch2.EventMsgFactory
import io.reactivex.functions.Function
import app.ui.adapter.ViewUtilsKt
import app.ui.adapter.UtilityHelper
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.internal.operators.observable.ObservableCreate
import io.reactivex.internal.operators.observable.ObservableOnErrorNext

object ResponseTransformer {

    fun <T> handleResult(): ObservableTransformer<BaseResponse<T>, Optional<T>> {
        // Errors are mapped first and flatMap runs second, so ApiExceptions produced for non-zero
        // codes bypass CustomException.
        return ObservableTransformer { upstream ->
            ObservableOnErrorNext(upstream, ThrowableMapper<BaseResponse<T>>(), false).flatMap(ResponseMapper<T>())
        }
    }

    class ThrowableMapper<T> : Function<Throwable, Observable<T>> {
        override fun apply(throwable: Throwable): Observable<T> {
            // The returned Observable only re-signals an error; no upstream failure is turned into
            // a value.
            return Observable.error(CustomException.INSTANCE.handleException(throwable))
        }
    }

    class ResponseMapper<T> : Function<BaseResponse<T>, Observable<Optional<T>>> {
        override fun apply(response: BaseResponse<T>): Observable<Optional<T>> {
            val code = response.code
            val apiTs = response.ts
            // A null or zero ts leaves the stored Business values unchanged; any other value
            // overwrites both fields.
            if (!(apiTs == null || apiTs == 0L)) {
                Business.localTimeErr = apiTs
                Business.apiTimeDiff = apiTs
            }
            // Result codes that require a global reaction before the data is handed on
            when (code) {
                1000 -> {
                    val msg = EventMsgFactory.create("multi")
                    ViewUtilsKt.setActionAndPost(msg, Action.SERVER_MAINTENANCE, msg)
                }

                // 1001, 1004 and 1005 send FORCED_OFFLINE with data1 0; 1002 sends the same action
                // with data1 2.
                1001 -> {
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.FORCED_OFFLINE
                    msg.data1 = 0
                    EventBus.getDefault().post(msg)
                }

                1002 -> {
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.FORCED_OFFLINE
                    msg.data1 = 2
                    EventBus.getDefault().post(msg)
                }

                1004, 1005 -> {
                    val msg = EventMsgFactory.create("multi")
                    msg.action = Action.FORCED_OFFLINE
                    msg.data1 = 0
                    EventBus.getDefault().post(msg)
                }

                4001, 2018, 2019 -> {
                    // Reset happens before UPDATE_HOME is posted, and is skipped when no home is
                    // loaded.
                    Business.mHome?.homeVersion = -1
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }

                else -> {

                }
            }
            // This runs for every code, failures included: a ts of 5000 becomes onlineTimeStamp
            // 5000, and a missing ts becomes 0.
            if (response.data is DeviceStatus) {
                (response.data as DeviceStatus).onlineTimeStamp = response.ts ?: 0L
            }
            // Unlike the DeviceStatus case, a missing ts leaves the payload's own ts in place.
            if (response.data is MaintenanceResponse) {
                response.ts?.let {
                    (response.data as MaintenanceResponse).ts = it
                }
            }

            // Non-zero codes give an ApiException with an empty message and no payload, even after
            // the global events above have been posted.
            return if (code == 0) {
                // Optional carries a possibly null data value through onNext, where RxJava 2
                // rejects nulls.
                val optional = Optional(response.data)
                ObservableCreate<Optional<T>> { emitter ->
                    emitter.onNext(optional)
                    emitter.onComplete()
                }
            } else Observable.error(ApiException(code, ""))
        }
    }
}
