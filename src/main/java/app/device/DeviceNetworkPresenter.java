/*
 * Drives device network setup and registration for a DeviceNetworkView. It repeatedly sends UDP
 * multicast and broadcast setup packets from a background thread, and replies to devices over UDP
 * or BLE with a result code and HID. It also posts add-device and rename requests through
 * HomgarClient. The volatile stopped flag is shared between the calling thread and
 * BroadcastSender: stop() and BroadcastSender.interrupt() set it, and the send loop checks it
 * before each send. stop() halts broadcasting, the UDP server and BLE connections but keeps the
 * command sender and BLE manager. reset() also releases BLE and closes the command sender. HTTP
 * calls are bound to the view lifecycle and need a non-null view at subscribe time.
 */
package app.device;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.broadcast.ApSettingsCode;
import app.broadcast.BroadcastDataCode;
import app.capture.EventQuery;
import app.device.mvp.DeviceNetworkView;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.DeviceRenameConsumer;
import app.dispatch2.TaskDispatcher;
import app.net.CommandSender;
import app.udp.UdpSocketServer;
import app.device.callback.DeviceHomeDispatcher;
import app.text.Logger;
import ble.BleManager;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.BleDevice;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceNetworkPresenter extends BasePresenter<DeviceNetworkView> {
   /**
    * The current send thread. Both stop() and reset() interrupt it, but only stop() sets it to
    * null.
    */
   public BroadcastSender broadcastThread;
   /**
    * BroadcastSender reads this again on every pass of its loop, so when it is null that pass
    * sends nothing.
    */
   public CommandSender uspClient;
   public UdpSocketServer udpServer;
   public BleManager bleController;
   /**
    * Volatile so that a write from stop() or from interrupt() on one thread is seen by the
    * BroadcastSender loop on another.
    */
   public volatile boolean stopped;
   /**
    * Address and port come from UdpUtils once, at construction, and are the target of every
    * broadcast send.
    */
   public final String broadcastAddress;
   public final int udpPort;
   public int multicastPort;
   public final Object lock;
   public final EventQuery pool;

   public DeviceNetworkPresenter() {
      this.broadcastAddress = com.lorrotor.homgar.api.udp.UdpUtils.getAddress();
      this.udpPort = com.lorrotor.homgar.api.udp.UdpUtils.getPort();
      this.multicastPort = 18266;
      this.lock = new Object();
      this.pool = new EventQuery(2);
   }

   /**
    * Shows loading, then posts hid, name, iotId and deviceModel (under the key model) as a JSON
    * body to the add-device endpoint, using the current token. Results go to
    * PresenterRequestConsumer type 8. Errors go to TaskDispatcher type 4, which also receives the
    * iotId.
    */
   public final void addDevice(String hid, String name, String iotId, String deviceModel) {
      try {
         Intrinsics.checkNotNullParameter(hid, "HID");
         Intrinsics.checkNotNullParameter(name, "name");
         Intrinsics.checkNotNullParameter(iotId, "iotId");
         Intrinsics.checkNotNullParameter(deviceModel, "deviceModel");
         BaseView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("hid", hid);
         jsonObject.put("name", name);
         jsonObject.put("iotId", iotId);
         jsonObject.put("model", deviceModel);
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType type = MediaType.Companion.parse("application/json; charset=utf-8");
         String json = jsonObject.toString();
         Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
         Observable observable = BaseObservableKt.configuration(client.addDevice(companion.create(type, json)));
         DeviceNetworkView boundView = this.view;
         // Subscribing needs the view's lifecycle, so a view detached by this point fails here
         // with NullPointerException before the subscription is made.
         Intrinsics.checkNotNull(boundView);
         ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle()))
                 .subscribe(new PresenterRequestConsumer(this, 8), new TaskDispatcher(this, 4, iotId));
      } catch (Throwable thrown) {
         // Lets the checked JSONException from put pass through without declaring it. rethrow
         // never returns, so this throw is never reached.
         throw rethrow(thrown);
      }
   }

   /**
    * Stops the active transports but keeps uspClient and bleController, so a later reset() can
    * still release them.
    */
   public final void stop() {
      this.stopped = true;
      BroadcastSender broadcastThread = this.broadcastThread;
      if (broadcastThread != null) {
         // BroadcastSender.interrupt also sets stopped, so this line alone already ends the send
         // loop.
         broadcastThread.interrupt();
      }

      UdpSocketServer udpServer = this.udpServer;
      if (udpServer != null) {
         Logger.logError(udpServer.tag, "UDPSocketServer is interrupt");
         udpServer.stop();
      }

      BleManager bleController = this.bleController;
      if (bleController != null) {
         bleController.setState(2);
         BleManager.WatchdogThread thread = bleController.thread;
         if (thread != null) {
            thread.interrupt();
         }

         // The watchdog reference is cleared after interrupting it, so a second stop() skips the
         // interrupt.
         bleController.thread = null;
         if (bleController.bleManager.isConnected()) {
            // Iterates over a copy of bleDevices, so the loop is not affected if disconnect
            // changes that list.
            for (BleDevice connected : new java.util.ArrayList<>(bleController.bleDevices)) {
               bleController.bleManager.disconnect(connected);
            }
         }
      }

      this.broadcastThread = null;
      this.udpServer = null;
   }

   /**
    * Full teardown. It releases BLE, marks the command sender stopped and closes it, interrupts
    * broadcasting and stops the UDP server. It then clears bleController, uspClient and udpServer.
    */
   public final void reset() {
      BleManager bleController = this.bleController;
      if (bleController != null) {
         BleManager.release(bleController);
      }

      this.bleController = null;
      CommandSender uspClient = this.uspClient;
      if (uspClient != null) {
         Logger.logError(uspClient.tag, "USPSocketClient is interrupt");
         // The sender is marked stopped before close, so anything checking the flag sees it before
         // the socket goes away.
         uspClient.stopped = true;
      }

      CommandSender client = this.uspClient;
      if (client != null) {
         client.close();
      }

      BroadcastSender broadcastThread = this.broadcastThread;
      if (broadcastThread != null) {
         broadcastThread.interrupt();
      }

      UdpSocketServer udpServer = this.udpServer;
      if (udpServer != null) {
         Logger.logError(udpServer.tag, "UDPSocketServer is interrupt");
         udpServer.stop();
      }

      this.uspClient = null;
      this.udpServer = null;
   }

   /**
    * Each call starts a new thread running DeviceCommandTask, and nothing here tracks or joins it.
    * sendToDevices passes 0 with the HID for the gateway and 1 with an empty HID for every other
    * device.
    */
   public final void startSend(int result, int port, String hid, String targetAddress) {
      Intrinsics.checkNotNullParameter(hid, "HID");
      Intrinsics.checkNotNullParameter(targetAddress, "targetAddress");
      (new Thread(new DeviceCommandTask(this, result, hid, targetAddress, port))).start();
   }

   /**
    * Replies to one BLE device found earlier by the BLE manager. It does nothing when
    * bleController is null or when no found device has the given MAC.
    */
   public final void sendBleCommand(int result, String hid, String bleMac) {
      Intrinsics.checkNotNullParameter(hid, "HID");
      Intrinsics.checkNotNullParameter(bleMac, "bleMac");
      BleManager bleController = this.bleController;
      if (bleController != null) {
         // A linear search by Bluetooth address using exact string equality, so the MAC must match
         // in case as well as in value.
         Iterator<BleDevice> iterator = bleController.foundDevices.iterator();

         BleDevice device;
         while (true) {
            if (!iterator.hasNext()) {
               device = null;
               break;
            }

            device = iterator.next();
            if (Intrinsics.areEqual(device.getBluetoothDevice().getAddress(), bleMac)) {
               break;
            }
         }

         if (device != null) {
            byte[] command;
            // Result 0 builds the success frame carrying the HID. Any other value builds the
            // two-byte failure frame.
            if (result == 0) {
               Logger.logError(bleController.tag, "\u6210\u529f");
               byte[] bytes;
               try {
                  if (false) {
                     throw (UnsupportedEncodingException) null;
                  }
                  Charset charset = Charset.forName("UTF-8");
                  Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
                  bytes = hid.getBytes(charset);
                  Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
               } catch (UnsupportedEncodingException e) {
                  throw new IllegalArgumentException("the charset is invalid");
               }

               // 0x22, success flag, HID length, HID bytes
               command = new byte[bytes.length + 3];
               // For example, HID "AB" encodes to 2 UTF-8 bytes and gives the frame {34, 0, 2, 65,
               // 66}. The length byte keeps only the low 8 bits of bytes.length.
               command[0] = 34;
               command[1] = 0;
               command[2] = (byte) bytes.length;
               System.arraycopy(bytes, 0, command, 3, bytes.length);
            } else {
               Logger.logError(bleController.tag, "\u5931\u8d25");
               // Same leading byte as the success frame, with flag 1 and no HID.
               command = new byte[]{34, 1};
            }

            bleController.bleManager.sendData(command, device);
         }
      }
   }

   /**
    * The gateway gets result 0 with the HID. Every device in the list gets result 1 with an empty
    * HID, sent over BLE when isBle is set and over UDP otherwise. A null gateway is skipped, but
    * the devices are still notified. UDP replies each run on their own thread, so their arrival
    * order is not fixed.
    */
   public final void sendToDevices(DeviceBean gateway, String hid, ArrayList<DeviceBean> devices) {
      Intrinsics.checkNotNullParameter(hid, "HID");
      Intrinsics.checkNotNullParameter(devices, "devices");
      if (gateway != null) {
         if (gateway.isBle) {
            sendBleCommand(0, hid, gateway.bleMac);
         } else {
            String address = gateway.address;
            startSend(0, gateway.port, hid, address);
         }
      }

      for (DeviceBean device : devices) {
         if (device.isBle) {
            sendBleCommand(1, "", device.bleMac);
         } else {
            String address = device.address;
            startSend(1, device.port, "", address);
         }
      }
   }

   /**
    * Shows loading and sends a body holding only mid and name. iotId is checked and then handed to
    * the error consumer. Returns the Disposable of the lifecycle-bound subscription, so the caller
    * can cancel it.
    */
   public final Disposable setDeviceName(String mid, String iotId, String name) {
      try {
         CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", name, "name");
         HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
         // Passed to the success consumer together with mid and name.
         DeviceHomeDispatcher holder = new DeviceHomeDispatcher(2);
         BaseView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         JSONObject jsonObject = new JSONObject();
         jsonObject.put("mid", mid);
         jsonObject.put("name", name);
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType type = MediaType.Companion.parse("application/json; charset=utf-8");
         String json = jsonObject.toString();
         Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
         Observable observable = BaseObservableKt.configuration(client.setDevice(companion.create(type, json)));
         DeviceNetworkView boundView = this.view;
         Intrinsics.checkNotNull(boundView);
         return ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle()))
                 .subscribe(new DeviceRenameConsumer(this, mid, name, holder, 1), new DeviceRenameResultConsumer(this, mid, iotId, name, 1));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Lets checked exceptions such as JSONException pass without being declared
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable is thrown unchanged. The
      // RuntimeException return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }

   /**
    * Sends the multicast payload, then the broadcast data codes, and repeats until stopped is set
    * or a send is interrupted.
    */
   public final class BroadcastSender extends Thread {
      public final ApSettingsCode multicastData;
      public final BroadcastDataCode broadcastData;

      public BroadcastSender(ApSettingsCode multiCastData, BroadcastDataCode broadCastDate) {
         super();
         Intrinsics.checkNotNullParameter(multiCastData, "multiCastData");
         Intrinsics.checkNotNullParameter(broadCastDate, "broadCastDate");
         this.multicastData = multiCastData;
         this.broadcastData = broadCastDate;
      }

      @Override
      public final void interrupt() {
         super.interrupt();
         // Setting the outer flag ends the loop even when the thread is not blocked and so never
         // sees the interrupt itself.
         DeviceNetworkPresenter.this.stopped = true;
      }

      @Override
      public final void run() {
         super.run();
         while (true) {
            DeviceNetworkPresenter presenter = DeviceNetworkPresenter.this;
            if (presenter.stopped) {
               return;
            }

            try {
               if (false) {
                  throw (InterruptedException) null;
               }
               CommandSender client = presenter.uspClient;
               if (client != null) {
                  client.sendMulticast(multicastData.payload);
               }

               DeviceNetworkPresenter current = DeviceNetworkPresenter.this;
               // This second check stops the broadcast send when a stop arrived during the
               // multicast send. In that case control falls through to the return below.
               if (!current.stopped) {
                  CommandSender sender = current.uspClient;
                  if (sender != null) {
                     sender.send(broadcastData.dataCodes, current.broadcastAddress, current.udpPort);
                  }
                  continue;
               }
            } catch (InterruptedException e) {
               Logger.logError(DeviceNetworkPresenter.this.tag, "sendData is Interrupted");
               DeviceNetworkPresenter.this.stopped = true;
            }

            return;
         }
      }
   }
}
