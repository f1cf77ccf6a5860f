/*
 * Keeps one AdSingleton instance, created when InstanceHolder is first used.
 */
package com.mivorio.dev804224.app945856;

public final class AdSingleton {
    static final class InstanceHolder {
        public static final AdSingleton INSTANCE = new AdSingleton();
    }

    private AdSingleton() {
    }
}
