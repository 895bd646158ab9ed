/*
 * Background job that re-sends a short command to a device address. It waits two seconds, then
 * makes sure the owning DeviceNetworkPresenter has a shared CommandSender, and sends the same
 * two-byte payload three times.
 */
package app.device;

import app.net.CommandSender;
import kotlin.collections.ArraysKt;

public final class RetryConnectTask implements Runnable {
    public final int port;
    public final DeviceNetworkPresenter owner;
    public final String targetAddress;

    public RetryConnectTask(DeviceNetworkPresenter owner, String targetAddress, int port) {
        this.owner = owner;
        this.targetAddress = targetAddress;
        this.port = port;
    }

    @Override
    public final void run() {
        try {
            DeviceNetworkPresenter this$0 = this.owner;
            String address = this.targetAddress;
            int targetPort = this.port;
            // The caller's thread is blocked for about 3.5 seconds in total: 2000 ms here plus
            // three waits of 500 ms. An InterruptedException escapes through rethrow.
            Thread.sleep(2000L);
            // The sender is created under the owner's lock. If several tasks run at once, only one
            // CommandSender is created, and they all share it.
            synchronized (this$0.lock) {
                if (this$0.uspClient == null) {
                    this$0.uspClient = new CommandSender();
                }
            }

            // Send the command three times, half a second apart
            for (int attempt = 0; attempt < 3; ++attempt) {
                // The field is read again on each pass and checked for null, because it is read
                // outside the lock.
                CommandSender sender = this$0.uspClient;
                if (sender != null) {
                    sender.send(targetPort, address, ArraysKt.toByteArray(new Byte[]{(byte) 17, (byte) 0}));
                }

                Thread.sleep(500L);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
