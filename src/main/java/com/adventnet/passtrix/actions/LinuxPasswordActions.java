package com.adventnet.passtrix.actions;

import org.json.JSONObject;

public class LinuxPasswordActions {

    /**
     * The address that resource discovery talks to: ipAddress when given, else hostName.
     */
    public static String getHostNameForResourceDiscovery(JSONObject data) {
        String ipAddress = data.optString("ipAddress", "");
        return ipAddress.isEmpty() ? data.getString("hostName") : ipAddress;
    }
}
