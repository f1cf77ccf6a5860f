package com.mivorio.dev804224.app945856;

import android.content.Context;

/**
 * The name a share speaks of when it has no track to name: the app's label.
 */
public final class NameResolver {
    private NameResolver() {
    }

    /** The label's string resource, or 0 when the label is not a resource. */
    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String resolveName(Context context, int index) {
        return index > 0 ? context.getString(index)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
