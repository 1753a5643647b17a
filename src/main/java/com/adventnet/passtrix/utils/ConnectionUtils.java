package com.adventnet.passtrix.utils;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONArray;

public class ConnectionUtils {

    /**
     * Opens the HTTPS connection, directly when proxyDetails is empty, else through the proxy
     * [proxyHost, proxyPort, proxyUser, proxyPassword]; the user and password are optional.
     */
    public static HttpURLConnection getHTTPSURLConnection(URL url, JSONArray proxyDetails) throws IOException {
        if (proxyDetails == null || proxyDetails.isEmpty()) {
            return (HttpURLConnection) url.openConnection();
        }
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetails.getString(0), proxyDetails.getInt(1)));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        if (proxyDetails.length() > 3) {
            // An authenticator, not a header: the JDK sends request headers inside the HTTPS tunnel, not on its CONNECT
            PasswordAuthentication credentials = new PasswordAuthentication(proxyDetails.getString(2), proxyDetails.getString(3).toCharArray());
            connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? credentials : null;
                }
            });
        }
        return connection;
    }
}
