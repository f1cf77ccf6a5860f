package com.mivorio.dev804224.app945856;

/**
 * How the player reaches remote tracks; the screens pass its ordinal as extra.PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
