package com.mivorio.dev804224.app945856;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks are enabled, and with which app key. No network is enabled until one is
 * set, so the app runs with the placeholder helpers.
 */
public final class AdNetworkSettings {
    private static final AdNetworkSettings INSTANCE = new AdNetworkSettings();

    private final Map<String, String> appKeys = new HashMap<>();

    public static AdNetworkSettings getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isEnabled(String network) {
        return appKeys.containsKey(network);
    }

    public synchronized String getAppKey(String network) {
        return appKeys.get(network);
    }

    /**
     * A null app key disables the network.
     */
    public synchronized void setAppKey(String network, String appKey) {
        if (appKey == null) {
            appKeys.remove(network);
        } else {
            appKeys.put(network, appKey);
        }
    }
}
