/*
 * Sends a device a reply that reports the result of a network step, over a CommandSender shared
 * through the presenter. The presenter's sender is created once under its lock. Then a byte
 * payload is built from status and the reply is sent three times to targetAddress:port, with the
 * thread blocked half a second after each send.
 */
package app.device;

import app.text.Logger;
import app.net.CommandSender;
import java.io.UnsupportedEncodingException;

public final class DeviceCommandTask implements Runnable {
    public final DeviceNetworkPresenter owner;
    /**
     * 0 selects the success reply that carries the HID; any other value selects the two-byte
     * failure reply.
     */
    public final int status;

    public final String hid;

    /**
     * Destination of the reply; used together with port in every send call.
     */
    public final String targetAddress;
    public final int port;

    public DeviceCommandTask(DeviceNetworkPresenter deviceNetworkPresenter, int i2, String str, String str2, int i3) {
        this.owner = deviceNetworkPresenter;
        this.status = i2;

        this.hid = str;
        this.targetAddress = str2;
        this.port = i3;
    }

    @Override
    public final void run() {
        DeviceNetworkPresenter presenter = this.owner;
        // The sender is created lazily under lock, so tasks racing here share one CommandSender
        // instead of each building their own.
        synchronized (presenter.lock) {
            if (presenter.uspClient == null) {
                presenter.uspClient = new CommandSender();
            }
        }
        byte[] data;
        if (this.status == 0) {
            // Logs a fixed message for the success case; the failure branch logs a different fixed
            // message.
            Logger.logError(presenter.TAG, "\u6210\u529f");
            byte[] bytes;
            try {
                bytes = this.hid.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the JVM, so this branch is not expected to run in
                // practice.
                throw new IllegalArgumentException("the charset is invalid");
            }
            // Reply: 0x22, result 0, HID length, then the HID bytes
            data = new byte[bytes.length + 3];
            data[0] = 34;
            data[1] = 0;
            data[2] = (byte) bytes.length;
            System.arraycopy(bytes, 0, data, 3, bytes.length);
        } else {
            Logger.logError(presenter.TAG, "\u5931\u8d25");
            // Same leading 0x22 byte, with result 1 and no HID.
            data = new byte[]{34, 1};
        }
        // The reply is sent three times, half a second apart
        for (int i = 0; i < 3; i++) {
            CommandSender sender = presenter.uspClient;
            if (sender != null) {
                sender.send(this.port, this.targetAddress, data);
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // Rethrows the InterruptedException unchanged, without wrapping it, which ends the
                // remaining sends.
                throw sneakyThrow(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
