/*
 * Error handler for a batched device-status request started by HomeTabPresenter. It logs the
 * failure under the presenter's tag. It then repeats the same batch from the same position with
 * the same flag, unless a newer request has replaced this one or the user is no longer logged in.
 */
package app.device;

import app.text.Logger;
import com.lorrotor.homgar.api.Business;
import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import app.util.ExceptionUtil;
import io.reactivex.functions.Consumer;

public final class MultiDeviceStatusErrorConsumer implements Consumer {
    public final HomeTabPresenter presenter;
    /**
     * Compared with the presenter's lastSyncTime, so a handler for an outdated request does not
     * retry.
     */
    public final long requestId;
    public final ArrayList deviceList;
    public final int position;
    public final boolean flag;

    @Override
    public final void accept(Object result) {
        HomeTabPresenter presenter = this.presenter;
        long requestId = this.requestId;
        ArrayList deviceList = this.deviceList;
        int position = this.position;
        boolean flag = this.flag;
        Throwable error = (Throwable) result;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(deviceList, "$deviceList");
        Logger logger = Logger.instance;
        String tag = presenter.tag;
        Intrinsics.checkNotNullExpressionValue(error, "it");
        // ExceptionUtil.describe turns the error into text for the log line.
        String message = "multipleDeviceStatus Failed : " + ExceptionUtil.describe(error);
        logger.getClass();
        Logger.logError(tag, message);
        // Retry only if no newer request has started and the user is still logged in.
        if (presenter.lastSyncTime == requestId && Business.INSTANCE.isLogin()) {
            // The retry reuses requestId, so it still matches lastSyncTime. A failing retry can
            // therefore retry again, until a newer request or logout stops it.
            presenter.requestStatusBatch(deviceList, position, requestId, flag);
        }
    }

    /**
     * The constructor takes position first and the presenter third, an order unlike the fields.
     */
    public MultiDeviceStatusErrorConsumer(int position, long requestId, HomeTabPresenter presenter, ArrayList deviceList, boolean flag) {
        this.presenter = presenter;
        this.requestId = requestId;
        this.deviceList = deviceList;
        this.position = position;
        this.flag = flag;
    }
}
