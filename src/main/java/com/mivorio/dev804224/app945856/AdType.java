package com.mivorio.dev804224.app945856;

/**
 * The ad networks a helper can stand for, as returned by its getAdType.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int APPLOVIN = 1;

    private AdType() {
    }
}
