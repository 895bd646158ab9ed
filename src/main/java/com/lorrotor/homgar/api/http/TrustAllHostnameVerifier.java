/*
 * Supplies a HostnameVerifier whose answer always comes from the check HttpsURLConnection uses by
 * default, so hostname matching works as it does on an unconfigured connection.
 */
package com.lorrotor.homgar.api.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override // javax.net.ssl.HostnameVerifier
    public boolean verify(String hostname, SSLSession session) {
        // Delegates to the platform's default hostname check.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
