/*
 * Completes several unrelated requests, each one tied to its owner: clearing a user contact after
 * an unbind, storing a downloaded upgrade file, moving a pager, or saving the log-upload setting
 * and notice value after a settings call. In the presenter branches the loading indicator is
 * hidden first, the owner's view is read each time and skipped when null, and changes to the
 * shared user from Business are saved to local storage. The value field carries the per-kind
 * input, fixed at construction.
 */
package app.device;

import androidx.viewpager2.widget.ViewPager2;

import app.data.store.LocalDataStore;
import app.device.callback.DeviceStatusCallback;
import app.device.mvp.LogUploadView;
import app.device.mvp.RepoView;
import app.device.mvp.UserView;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.PresenterConsumer;
import app.text.Logger;
import app.text.PreferenceDelegate;
import app.util.ExceptionUtil;
import app.util.UpgradeFileHolder;
import app.base.BasePresenter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.response.LogResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.User;

import java.io.IOException;
import java.util.NoSuchElementException;

import okhttp3.ResponseBody;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.operators.observable.ObservableCreate;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

/**
 * Behaviour is picked by kind and the owner cast to match: 0 unbinding on a ClientPresenter, 1 an
 * upgrade file on a HomgarRepo, 3 the current page on a ViewPager2, any other kind the log setting
 * on a LogUploader. A wrong owner for
 * the kind throws ClassCastException.
 */
public final class ResponseHandler implements Consumer {
    public final int kind;
    /**
     * For kind 0, 1 clears the phone and anything else clears the email. For kind 1 it is the
     * command id given to the store callback, for kind 3 the page index, and for other kinds the
     * notice value set on the user.
     */
    public final int value;
    public final Object owner;

    /**
     * Arguments come in the order owner, value, kind; the pager constructor at the end fixes the
     * kind at 3.
     */
    public ResponseHandler(BasePresenter basePresenter, int value, int kind) {
        this.kind = kind;
        this.owner = basePresenter;
        this.value = value;
    }

    @Override
    public final void accept(Object result) throws IOException {
        HomgarRepo repo_;
        ClientPresenter client;
        int commandID;
        RepoView upgradeView;
        // Serves both as the preference default and as the value written back when the response
        // holds nothing.
        Integer defaultLog = 0;

        switch(this.kind) {
            case 0:
                client = (ClientPresenter)this.owner;
                int value = this.value;
                Optional commandID_ = (Optional)result;
                Intrinsics.checkNotNullParameter(client, "this$0");
                Logger log = Logger.instance;
                String tagClient = client.tag;
                log.getClass();
                Logger.debug(tagClient, "");
                UserView UserView_ = (UserView) client.view;

                if (UserView_ != null) {
                    UserView_.hideLoading();
                }
                User user;
                // Example: value 1 blanks the phone, while 0 or 2 blanks the email. Only the
                // in-memory user changes here; it is read again below and saved only if one is
                // present.
                if (value == 1) {
                    user = Business.INSTANCE.getMUser();
                    if (user != null) {
                        user.setPhone("");
                    }
                } else {
                    user = Business.INSTANCE.getMUser();
                    if (user != null) {
                        user.setEmail("");
                    }
                }
                user = Business.INSTANCE.getMUser();
                if (user != null) {
                    client.help.getClass();
                    LocalDataStore localDataStore = LocalDataStore.INSTANCE;
                    localDataStore.getClass();
                    LocalDataStore.saveUser(user);
                }
                UserView userView = (UserView) client.view;
                if (userView != null) {
                    userView.onUnbindSuccess();
                }
                return;

            case 1:
                repo_ = (HomgarRepo)this.owner;
                commandID = this.value;
                ResponseBody body = (ResponseBody)result;
                Intrinsics.checkNotNullParameter(repo_, "this$0");
                upgradeView = (RepoView) repo_.view;

                if (upgradeView != null) {
                    upgradeView.hideLoading();
                }
                // Reads the whole body into memory and can throw IOException, which accept
                // declares.
                byte[] bytes = body.bytes();
                boolean response = true;
                // An empty body is reported as failure code 1 and nothing is stored.
                if (bytes.length == 0) {
                    response = false;
                }
                if (response) {
                    UpgradeFileHolder store = repo_.store;
                    store.getClass();
                    // The callback receives the command id, the bytes and the store, and it runs
                    // as the source of the Observable below.
                    DeviceStatusCallback resolveDeviceStatus = new DeviceStatusCallback(commandID, bytes, store);

                    Observable ResolveDeviceStatus = new ObservableCreate<>(resolveDeviceStatus).compose(RxScheduler.INSTANCE.Obs_local_io_main());
                    RepoView ResolveDeviceStatus2 = (RepoView) repo_.view;
                    // Throws if the view detached after loading was hidden, since its lifecycle is
                    // needed.
                    Intrinsics.checkNotNull(ResolveDeviceStatus2);
                    ObservableSubscribeProxy StatusResolver = (ObservableSubscribeProxy) ResolveDeviceStatus.as(ResolveDeviceStatus2.bindLifecycle());

                    // A failed store is handled as the failed download before it (PresenterRequestConsumer 11): the error is
                    // shown and the screen goes back to step 1.
                    StatusResolver.subscribe(new PresenterConsumer(repo_, 9), new PresenterRequestConsumer(repo_, 11));
                } else {
                    RepoView UpdateError = (RepoView) repo_.view;
                    if (UpdateError != null) {
                        UpdateError.onUpgradeFailed(1);
                    }
                }
                return;

            case 3:
                ((ViewPager2)this.owner).setCurrentItem(this.value);
                return;

            default:
                LogUploader logUploader = (LogUploader)this.owner;
                int commandID2 = this.value;
                Optional room_ = (Optional)result;
                // Index 0 is the reference passed to every get and set of the log-upload
                // preference below.
                KProperty<Object>[] kPropertyArr = LogUploader.properties;

                Intrinsics.checkNotNullParameter(logUploader, "this$0");
                LogUploadView MechanicalOpen = logUploader.view;
                if (MechanicalOpen != null) {
                    MechanicalOpen.hideLoading();
                }

                // The key is the user id followed by "-log_upload", so user id 42 gives
                // "42-log_upload", with a default of 0.
                PreferenceDelegate logUpload = new PreferenceDelegate(
                        Business.INSTANCE.getUID() + "-log_upload",
                        defaultLog
                );

                try {
                    // If get() throws NoSuchElementException, the stack trace is logged and the
                    // setting is reset to 0 rather than left at its previous value.
                    int logLevel = ((LogResponse)room_.get()).getLog();
                    logUpload.setValue(kPropertyArr[0], logLevel);
                } catch (NoSuchElementException error) {
                    Logger logger = Logger.instance;
                    String uploader = logUploader.tag;
                    String throwable = ExceptionUtil.getStackTraceString(error);
                    logger.getClass();
                    Logger.logError(uploader, throwable);
                    logUpload.setValue(kPropertyArr[0], defaultLog);
                }

                Business room = Business.INSTANCE;
                User room_2 = room.getMUser();
                if (room_2 != null) {
                    // The notice value is set whether or not the log level was found.
                    room_2.setNotice(commandID2);
                }

                room_2 = room.getMUser();
                if (room_2 != null) {
                    logUploader.bufferCache.getClass();
                    LocalDataStore local = LocalDataStore.INSTANCE;
                    local.getClass();
                    LocalDataStore.saveUser(room_2);
                }
                LogUploadView logView = logUploader.view;
                if (logView != null) {
                    ((Number) logUpload.getValue(kPropertyArr[0])).intValue();
                    // The switches refresh only after the setting and user are saved.
                    logView.updateNotificationSwitches();
                }
        }


    }

    /**
     * Pager variant: the kind is always 3 and the value is the page to select.
     */
    public ResponseHandler(int i, ViewPager2 viewPager2) {
        this.kind = 3;
        this.value = i;
        this.owner = viewPager2;
    }

}
