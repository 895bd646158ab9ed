/*
 * Adapts a stream of BaseCodeResponse envelopes into a stream of Optional payloads, for use with
 * compose. Upstream errors are first rewrapped by ThrowableMapper through CustomException. Each
 * envelope then goes through CodeResponseMapper, which records the server timestamp in Business
 * and posts EventBus messages for selected result codes. It then either emits the payload once for
 * code 0, or fails with an ApiException that carries both the code and the payload.
 */
package com.lorrotor.homgar.api.http.response.base

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.exception.CustomException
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

object ResponseCodeTransformer {

    /**
     * Error mapping sits before flatMap, so it only sees upstream failures; ApiExceptions raised
     * by CodeResponseMapper for non-zero codes never pass through CustomException.
     */
    fun <T> handleResult(): ObservableTransformer<BaseCodeResponse<T>, Optional<T>> {
        return ObservableTransformer { upstream ->
            ObservableOnErrorNext(upstream, ThrowableMapper<BaseCodeResponse<T>>(), false).flatMap(CodeResponseMapper<T>())
        }
    }

    class ThrowableMapper<T> : Function<Throwable, Observable<T>> {
        override fun apply(throwable: Throwable): Observable<T> {
            // Errors are rewrapped, never recovered: the replacement Observable fails at once with
            // whatever CustomException.handleException returns for the original throwable.
            return Observable.error(CustomException.INSTANCE.handleException(throwable))
        }
    }

    class CodeResponseMapper<T> : Function<BaseCodeResponse<T>, Observable<Optional<T>>> {
        override fun apply(response: BaseCodeResponse<T>): Observable<Optional<T>> {
            val code = response.code
            val apiTs = response.ts
            // Only a non-null, non-zero ts updates the shared Business fields; a response with ts
            // null or 0 leaves the previously stored values untouched.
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

                // Codes 1001, 1004 and 1005 post the same FORCED_OFFLINE message with data1 0,
                // while 1002 differs only by sending data1 2.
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
                    // The version is reset before UPDATE_HOME is posted, so a handler already sees
                    // -1; when Business.mHome is null only the event is sent.
                    Business.mHome?.homeVersion = -1L
                    val msg = UtilityHelper.createEventMsg("HomeFragment")
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg)
                }

                else -> {

                }
            }
            // The events above fire before this check, so a code such as 1001 both posts its
            // message and then ends the stream with an ApiException.
            return if (code == 0) {
                // Wrapping data in Optional lets a null payload travel through onNext, which
                // RxJava 2 does not accept for bare nulls.
                val optional = Optional(response.data)
                ObservableCreate<Optional<T>> { emitter ->
                    emitter.onNext(optional)
                    emitter.onComplete()
                }
            } else {
                val e = ApiException(code, "")
                // The payload stays on the exception so error handlers can still read data
                // returned with a failing code; the message is left empty.
                e.resData = response.data
                Observable.error(e)
            }
        }
    }
}
