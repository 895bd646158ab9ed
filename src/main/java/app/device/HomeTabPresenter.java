/*
 * Drives the home tab: it loads homes, devices, invites, unread feedback, smart scenes and
 * weather, and records a new home name from a push message. It also requests the status of the
 * home's main devices in batches. Results go to separate consumer classes built with this
 * presenter and a kind number, and those consumers call back into the view. A status round starts
 * in refreshDeviceStatus, which stamps lastSyncTime and resets batchIndex and requestCount under
 * this object's lock; requestStatusBatch then sends one batch at a time. When a round ends with
 * pendingDevices left, a DeviceSyncThread waits and then starts a resync round for them.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.data.store.HomeNameUpdater;
import app.data.store.LocalDataStore;
import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.HomeView;
import app.dialog.MiscUtils;
import io.reactivex.functions.Consumer;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.PresenterConsumer;
import app.handler.ErrorHandler;
import app.helpers.TransformUtils;
import app.text.Logger;
import app.text.PreferenceDelegate;
import app.ui.adapter.ViewUtilsKt;
import app.ui2.DeviceUpdateHandler;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.db.HomGarDBHelper;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.utils.LocalWeatherUtils;

import app.base.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableCreate;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;
import org.greenrobot.eventbus.EventBus;

public final class HomeTabPresenter extends BasePresenter<HomeView> {
   /**
    * Property references used to read delegated preferences; loadWeather reads errorLocationPref
    * through the first one.
    */
   public static final KProperty<Object>[] propertyRefs;
   /**
    * HomeDeviceListConsumer hands this dispatcher the current home after each device list load.
    */
   public final DeviceHomeDispatcher throttle = new DeviceHomeDispatcher(2);
   /**
    * Holds a comma-separated list of lang_regionId entries; loadWeather answers entries found in
    * it without querying.
    */
   public final PreferenceDelegate errorLocationPref = new PreferenceDelegate<>("error_weather_location", "");
   /**
    * Devices whose status still has to be requested; DeviceSyncThread prunes and re-requests them
    * while holding this list's lock.
    */
   public ArrayList<MainDevice> pendingDevices = new ArrayList<>();
   /**
    * At most one sync thread is kept; starting a new one interrupts a live predecessor.
    */
   public DeviceSyncThread syncThread;
   /**
    * The batch being attempted in the current round and how many times it was requested; both are
    * reset when each round starts.
    */
   public int batchIndex;
   public int requestCount;
   /**
    * Start time of the current status round; calls that carry an older syncTime no longer count
    * toward skipping a batch.
    */
   public long lastSyncTime;
   public HashMap<String, Integer> syncMap = new HashMap<>();
   /**
    * Number of devices sent in each status request.
    */
   public int batchSize = 5;

   static {
      // The order of the references fixes their indices in propertyRefs.
      KProperty[] refs = new KProperty[3];
      MutablePropertyReference1Impl errorLocationRef = new MutablePropertyReference1Impl(HomeTabPresenter.class, "errorLocation", "getErrorLocation()Ljava/lang/String;", 0);
      Reflection.mutableProperty1(errorLocationRef);
      refs[0] = errorLocationRef;
      refs[1] = new PropertyReference0Impl(HomeTabPresenter.class, "currentHomeId", "<v#0>", 0);
      refs[2] = new MutablePropertyReference0Impl(HomeTabPresenter.class, "logUpload", "<v#1>", 0);
      propertyRefs = refs;
   }

   /**
    * Sends {"agreementVer": ver} through setUser. Success goes to CallbackDispatcher kind 5 with
    * the version, and failure to HomeErrorConsumer kind 1, which shows the error.
    */
   public final void acceptAgreement(String ver) {
      try {
         Intrinsics.checkNotNullParameter(ver, "ver");
         HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
         JSONObject json = new JSONObject();
         json.put("agreementVer", ver);
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
         String body = json.toString();
         Intrinsics.checkNotNullExpressionValue(body, "jsonObject.toString()");
         Observable observable = BaseObservableKt.configuration(client.setUser(companion.create(mediaType, body)));
         HomeView homeView = view;
         // A detached view makes this check throw before anything is subscribed; the exception
         // leaves the method unchanged.
         Intrinsics.checkNotNull(homeView);
         ((ObservableSubscribeProxy) observable.as(homeView.bindLifecycle())).subscribe(new app.dispatch2.CallbackDispatcher(this, 5, ver), new HomeErrorConsumer(this, 1));
      } catch (Throwable error) {
         // JSON and other checked exceptions are rethrown unchanged through sneakyThrow.
         throw sneakyThrow(error);
      }
   }

   @SuppressLint(value = "CheckResult")
   public final void loadDevices(String hid) {
      Intrinsics.checkNotNullParameter(hid, "hid");
      Logger.logError(this.tag, "getDevice");
      // The request is subscribed without a lifecycle binding, so its result is still handled
      // after the view goes away.
      Observable observable = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken()).getDevicesByHid(hid));
      // HomeDeviceListConsumer kind 1 processes the list, and PresenterRequestConsumer kind 25
      // receives errors.
      HomeDeviceListConsumer onSuccess = new HomeDeviceListConsumer(this, 1);
      PresenterRequestConsumer onError = new PresenterRequestConsumer(this, 25);
      observable.subscribe(onSuccess, onError);
   }

   public final void refreshDeviceStatus(ArrayList<MainDevice> list) {
      synchronized (this) {
         long syncTime = 0L;
         Intrinsics.checkNotNullParameter(list, "deviceList");
         Logger.logError(this.tag, "getDeviceStatus");
         // The nested lock is the same, reentrant monitor. A new timestamp marks a new round, so
         // attempts counted for an older round no longer lead to skipping.
         synchronized (this) {
            syncTime = System.currentTimeMillis();
            this.lastSyncTime = syncTime;
            this.batchIndex = 0;
            this.requestCount = 0;
         }
         // Every round starts at batch 0 with resync false.
         this.requestStatusBatch(list, 0, syncTime, false);
      }
   }

   // Requests the status of one batch of devices; a batch is skipped after more than three attempts.
   @SuppressLint(value = "CheckResult")
   public final void requestStatusBatch(
           ArrayList<MainDevice> params, int batch, long syncTime, boolean resync) {
      try {
         // After logout, no further batches are requested and no completion event is posted.
         if (!Business.INSTANCE.isLogin()) {
            return;
         }
         // With batchSize 5, batch 2 starts at offset 10; for a 10-device list that is past the
         // end, so the round is complete.
         int startOffset = this.batchSize * batch;
         boolean hasMore;
         if(startOffset >= params.size()) {
            hasMore = false;
         } else {
            hasMore = true;
         }

         if(!hasMore) {
            Logger.logError(this.tag, "服务状态信息更新完成");
            EventMsg msg = new EventMsg();
            msg.setMode("multi");
            Action action = Action.UPDATE_STATUS_COMPLETE;
            // Completion is announced as UPDATE_STATUS_COMPLETE. The view is told directly;
            // without a view, a fresh multi-mode event with the same action is posted on the bus.
            ViewUtilsKt.setActionAndPost(msg, action, msg);
            HomeView homeView = this.view;
            if(homeView != null) {
               homeView.onStatusUpdateComplete();
            } else {

               msg = new EventMsg();
               msg.setMode("multi");
               msg.setAction(action);
               EventBus.getDefault().post(msg);
            }

            // Devices still pending start a fresh round, and its new lastSyncTime means further
            // calls carrying the old syncTime are no longer counted toward skipping.
            if(true ^ this.pendingDevices.isEmpty()) {
               Logger.logError(this.tag, "getDeviceStatus needSync");
               synchronized(this) {
                  this.lastSyncTime = System.currentTimeMillis();
                  this.batchIndex = 0;
                  this.requestCount = 0;
               }


               // Interrupting a live thread that is still in its wait ends it through
               // InterruptedException; a finished thread is simply replaced.
               if(this.syncThread != null) {
                  stopRunning: {
                     Thread current = this.syncThread;
                     boolean alive = false;
                     if(current != null) {
                        alive = current.isAlive();
                     }

                     if(!alive) {
                        break stopRunning;
                     }

                     Thread running = this.syncThread;
                     if(running != null) {
                        running.interrupt();
                     }

                     this.syncThread = null;
                  }
               }

               this.syncThread = new HomeTabPresenter.DeviceSyncThread();
               Thread newThread = this.syncThread;
               newThread.start();
            }
         } else {
            boolean skipBatch;
            synchronized(this) {
               // Moving to another batch resets the attempt count. For batch 1 in the same round,
               // attempts 1 to 3 send a request and the fourth skips to batch 2.
               if(batch != this.batchIndex) {
                  this.batchIndex = batch;
                  this.requestCount = 0;
               }

               ++this.requestCount;
               skipBatch = this.requestCount > 3 && this.lastSyncTime == syncTime;
            }
            if(skipBatch) {
               // A skipped batch moves on at once, and the next batch starts counting from zero.
               this.requestStatusBatch(params, batch + 1, syncTime, resync);
            } else {
               HomgarClient homGarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
               JSONObject submitJson = new JSONObject();
               JSONArray jsonArray = new JSONArray();
               // Batch b covers indices b*5 to b*5+4, cut at the list end; with 12 devices, batch
               // 2 sends only indices 10 and 11.
               int endIndex = (batch + 1) * this.batchSize;
               int startIndex = batch * this.batchSize;
               boolean inRange;
               int deviceIndex;
               int nextIndex;
               deviceIndex = startIndex;
               nextIndex = startIndex;

               for(; deviceIndex < endIndex; deviceIndex = nextIndex) {
                  if(deviceIndex >= params.size()) {
                     inRange = false;
                  } else {
                     inRange = true;
                  }

                  if(!inRange) {
                     break;
                  }

                  Object obj = params.get(deviceIndex);
                  Intrinsics.checkNotNullExpressionValue(obj, "deviceList[deviceIndex]");
                  MainDevice mainDev = (MainDevice)obj;
                  // Each device is identified by deviceName, mid and productKey.
                  JSONObject submitParam = new JSONObject();
                  submitParam.put("deviceName", mainDev.getDeviceName());
                  submitParam.put("mid", mainDev.getMid());
                  submitParam.put("productKey", mainDev.getProductKey());
                  jsonArray.put(submitParam);
                  nextIndex = deviceIndex + 1;
               }

               submitJson.put("devices", jsonArray);
               RequestBody.Companion mediaJsonCompanion = RequestBody.Companion;
               String body = submitJson.toString();
               Intrinsics.checkNotNullExpressionValue(body, "jsonObject.toString()");
               // The devices array is posted as a UTF-8 JSON body.
               Observable observableMulti = BaseObservableKt.configuration(homGarService.multipleDeviceStatus(mediaJsonCompanion.create(body, MediaType.Companion.parse("application/json; charset=utf-8"))));
               // Both result consumers receive the batch number, round stamp, full list and resync
               // flag.
               DeviceStatusSyncConsumer observerMulti = new DeviceStatusSyncConsumer(batch, syncTime, this, params, resync);
               MultiDeviceStatusErrorConsumer errorMulti = new MultiDeviceStatusErrorConsumer(batch, syncTime, this, params, resync);
               observableMulti.subscribe(observerMulti, errorMulti);
            }
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   @SuppressLint(value = "CheckResult")
   public final synchronized void loadHome(long homeVersion, String hid) {
      // Reads the home by hid without a lifecycle binding. HomeVersionCheckConsumer gets the known
      // homeVersion to compare with, and SubInfoResultHandler kind 1 takes errors. The method is
      // synchronized on this presenter, the same lock the status counters use.
      Intrinsics.checkNotNullParameter(hid, "HID");
      Logger.logError(this.tag, "getHome");
      Observable observable = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken()).getHome(hid));
      HomeVersionCheckConsumer observer = new HomeVersionCheckConsumer(this, homeVersion, hid);
      SubInfoResultHandler throwable = new SubInfoResultHandler(this, 1);
      observable.subscribe(observer, throwable);
   }

   public final void loadInvites() {
      Observable observable = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken()).getInviteList());
      HomeView homeView = this.view;
      Intrinsics.checkNotNull(homeView);
      ObservableSubscribeProxy proxy = (ObservableSubscribeProxy) observable.as(homeView.bindLifecycle());
      // ErrorHandler kind 26 is the success consumer here, and ListResultHandler kind 1 is the
      // error consumer.
      ErrorHandler onSuccess = new ErrorHandler(this, 26);
      ListResultHandler onError = new ListResultHandler(this, 1);
      proxy.subscribe(onSuccess, onError);
   }

   public final void loadLocalHomes() {
      // PresenterConsumer kind 22 is the emitting source of the observable; SubInfoResultHandler
      // kind 0 takes its values, and HomeErrorConsumer kind 0 reports failure with onLoadFailed.
      PresenterConsumer dispatcher = new PresenterConsumer(this, 22);
      Observable observable = new ObservableCreate<>(dispatcher).compose(RxScheduler.INSTANCE.Obs_local_io_main());
      HomeView homeView = this.view;
      Intrinsics.checkNotNull(homeView);
      ObservableSubscribeProxy proxy = (ObservableSubscribeProxy) observable.as(homeView.bindLifecycle());
      SubInfoResultHandler consumer = new SubInfoResultHandler(this, 0);
      HomeErrorConsumer error = new HomeErrorConsumer(this, 0);
      proxy.subscribe(consumer, error);
   }

   public final void loadSmartScenes(Function0<Unit> callback) {
      HomgarClient service = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
      Home home = Business.INSTANCE.getMHome();
      // With no current home, or no hid, the scene list is requested for an empty hid.
      String hid = "";
      if (home != null) {
         String hidStr = home.getHid();
         if (hidStr != null) {
            hid = hidStr;
         }
      }

      Observable observable = BaseObservableKt.configuration(service.getSmartSceneList(hid));
      HomeView homeView = this.view;
      Intrinsics.checkNotNull(homeView);
      ObservableSubscribeProxy proxy = (ObservableSubscribeProxy) observable.as(homeView.bindLifecycle());
      // Success is handled by CallbackDispatcher kind 2, which is given the callback.
      CallbackDispatcher onSuccess = new CallbackDispatcher(callback, 2);
      // A failed scene list is only logged; the callback still runs so the screen goes on.
      Consumer<Throwable> onError = error -> {
         MiscUtils.logThrowable(error, Logger.instance, this.tag);
         callback.invoke();
      };
      proxy.subscribe(onSuccess, onError);
   }

   public final void loadUnreadFeedback() {
      Observable observable = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken()).getUnreadFeedbackList());
      HomeView homeView = this.view;
      Intrinsics.checkNotNull(homeView);
      // ListResultHandler kind 0 takes the feedback list; HomeDeviceListConsumer kind 0 handles
      // errors by ending the request and showing a message.
      ListResultHandler onSuccess = new ListResultHandler(this, 0);
      HomeDeviceListConsumer onError = new HomeDeviceListConsumer(this, 0);
      ((ObservableSubscribeProxy) observable.as(homeView.bindLifecycle())).subscribe(onSuccess, onError);
   }

   public final void loadWeather(int regionId, int lang) {
      HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
      PreferenceDelegate pref = this.errorLocationPref;
      KProperty<Object> prop = propertyRefs[0];
      // The preference is split on commas into entries of the form lang_regionId.
      ArrayList errorList = TransformUtils.copyToList(StringsKt.split((String) pref.getValue(prop), new String[]{","}, false, 0));
      // For lang 1 and region 1001 the entry is "1_1001".
      String entry = lang + "_" + regionId;
      boolean needsRetryDelay;
      // A matching entry means this region and language failed before, so no request is sent.
      if (!errorList.isEmpty()) {
         Iterator iterator = errorList.iterator();

         while (true) {
            if (!iterator.hasNext()) {
               needsRetryDelay = false;
               break;
            }

            String failedEntry = (String) iterator.next();
            if (Intrinsics.areEqual(failedEntry, entry)) {
               needsRetryDelay = true;
               break;
            }
         }
      } else {
         needsRetryDelay = false;
      }

      if (needsRetryDelay) {
         Handler handler = new Handler(Looper.getMainLooper());
         // Like a failed query: loading ends and the view is told the weather is unavailable.
         Runnable task = () -> {
            HomeView weatherView = this.view;
            if (weatherView != null) {
               weatherView.hideLoading();
               weatherView.onWeatherFailed("");
            }
         };
         // The failure is reported 100 ms later on the main thread rather than at once.
         handler.postDelayed(task, 100L);
      } else {
         // Each query is signed from the current time in milliseconds and a new random nonce.
         long timestamp = System.currentTimeMillis();
         Random random = new Random();
         StringBuffer buffer = new StringBuffer();

         // 50-character nonce for the request signature
         for (int k = 0; k < 50; k++) {
            // nextInt(62) picks evenly among the 62 letters and digits.
            int index = random.nextInt(62);
            char ch = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(index);
            buffer.append(ch);
         }

         String nonce = buffer.toString();
         Intrinsics.checkNotNullExpressionValue(nonce, "sb.toString()");
         String signature = Business.INSTANCE.getWeatherSignature(String.valueOf(timestamp), nonce);
         Observable observable = BaseObservableKt.configurationCode(
                 client.queryWeather("YOUR_WEATHER_APP_ID", timestamp, nonce, signature, regionId, lang,
                         LocalWeatherUtils.INSTANCE.getWeatherKey(regionId, lang), "av2.d1a", 48, 1)
         );
         HomeView homeView = this.view;
         Intrinsics.checkNotNull(homeView);
         // WeatherInfoConsumer gets regionId and lang; DeviceUpdateHandler kind 6 gets the failure
         // list and this entry along with the error.
         WeatherInfoConsumer observer = new WeatherInfoConsumer(regionId, lang, this);
         DeviceUpdateHandler errorObserver = new DeviceUpdateHandler(errorList, entry, this, 6);
         ((ObservableSubscribeProxy) observable.as(homeView.bindLifecycle())).subscribe(observer, errorObserver);
      }
   }

   public final void updateHomeFromPush(long version, String homeId, String name) {
      try {
         // Business is updated in memory before the local database.
         Business.INSTANCE.updateHomeByPush(homeId, name, version);
         // The database helper is created lazily and recreated when the platform has changed. If
         // mContext is unset, this path ends in a throw.
         if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
            HomGarDBHelper.Provider provider = HomGarDBHelper.provider;
            Context context = LocalDataStore.mContext;
            if (context == null) {
               Intrinsics.throwUninitializedPropertyAccessException("mContext");
               throw null;
            }
            HomGarDBHelper helper = provider.getInstance(context);
            LocalDataStore.dbHelper = helper;
         }

         // Home is created by reflection through its no-argument constructor and filled with the
         // pushed id, name and version.
         Home home = Home.class.newInstance();
         home.setHid(homeId);
         home.setHomeName(name);
         home.setHomeVersion(version);
         HomGarDBHelper dbHelper = LocalDataStore.dbHelper;
         if (dbHelper != null) {
            // HomeNameUpdater is given the new home to write through the helper; without a helper
            // the database is left as it is.
            dbHelper.helper.use(new HomeNameUpdater(home));
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown as it is; the return type
      // only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }

   // Waits, drops pending devices that are no longer in the device list and requests the status of the rest again.
   public final class DeviceSyncThread extends Thread {

      @Override
      public final void run() {
         // Thread.run without a Runnable does nothing.
         super.run();

         try {
            // Interrupting the thread during this five-second wait ends it through the catch
            // below.
            Thread.sleep(5000L);
            if (Business.INSTANCE.isLogin()) {
               HomeTabPresenter owner = HomeTabPresenter.this;
               // Pruning holds the pending list's lock.
               synchronized (owner.pendingDevices) {
                  int index = 0;
                  while (index < owner.pendingDevices.size()) {
                     // For each pending device, the whole device list is scanned for the same mid;
                     // pending [A, B] with only A in the device list leaves [A].
                     Iterable iterable = Business.INSTANCE.getDeviceList();
                     ArrayList filter = new ArrayList<>();
                     for (Object item : iterable) {
                        MainDevice mainDev = (MainDevice) item;
                        if (Intrinsics.areEqual(mainDev.getMid(), owner.pendingDevices.get(index).getMid())) {
                           filter.add(item);
                        }
                     }

                     Iterator tmpItr = filter.iterator();
                     boolean hasBelongMid = false;
                     while (tmpItr.hasNext()) {
                        MainDevice belongDevice = (MainDevice) tmpItr.next();
                        hasBelongMid = true;
                     }
                     if (!hasBelongMid) {
                        // The index is not advanced after a removal, so the element that moves
                        // into this slot is checked next.
                        owner.pendingDevices.remove(index);
                        continue;
                     }
                     index++;
                  }
               }

               if (HomeTabPresenter.this.pendingDevices.isEmpty() ^ true) {
                  // A shallow clone lets the requests run over a snapshot that later changes to
                  // pendingDevices do not affect.
                  Object copy = HomeTabPresenter.this.pendingDevices.clone();

                  ArrayList deviceList;
                  if (copy instanceof ArrayList) {
                     deviceList = (ArrayList) copy;
                  } else {
                     deviceList = null;
                  }

                  // The resync round starts at batch 0 with the current lastSyncTime and resync
                  // true.
                  HomeTabPresenter.this.requestStatusBatch(deviceList != null ? deviceList : new ArrayList<MainDevice>(), 0, HomeTabPresenter.this.lastSyncTime, true);
               }
            }
         } catch (InterruptedException exception) {
            // An interrupt prints its stack trace, and the thread ends without requesting.
            exception.printStackTrace();
         }
      }
   }
}
