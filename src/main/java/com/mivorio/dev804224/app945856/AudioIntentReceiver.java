/*
 * Receives broadcasts and does nothing with them, since onReceive has an empty body.
 */
package com.mivorio.dev804224.app945856;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
