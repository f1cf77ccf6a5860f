package com.mivorio.dev804224.app945856;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /** The player type set under PLAYER_TYPE, STREAM unless one is set. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
