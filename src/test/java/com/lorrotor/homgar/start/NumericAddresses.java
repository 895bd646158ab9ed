/*
 * The host's part for InetAddresses.isNumericAddress: Robolectric answers it with a name lookup, so
 * a host name such as "localhost" counts as numeric and the OSS client refuses an https endpoint
 * with it. As on a device, only an IPv4 or IPv6 literal is numeric.
 */
package com.lorrotor.homgar.start;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InetAddresses.class)
public class NumericAddresses {
    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}|\\[?[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%\\w+)?]?");
    }
}
