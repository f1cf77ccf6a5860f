package com.mivorio.dev804224.app945856;

/**
 * Marks a listener of the audio cache; AudioCacheService is one.
 */
public interface AudioCacheListener {
}
