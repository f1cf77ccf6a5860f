/*
 * Saves one cache map on the service's worker thread: onHandleIntent looks up the map
 * AudioCacheService holds under the FILENAME extra, writes it with a fresh cancellable task, and
 * broadcasts the outcome. The request's extras are copied into the answer so each receiver can
 * tell which request it answers. Destroying the service cancels a save in progress, and
 * AudioCacheMap.save then deletes the partial file.
 */
package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the FILENAME extra to that file, and answers
 * SAVED, CANCELLED or ERROR by local broadcast with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private volatile DownloadTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, on the channel AudioCacheService made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started for the foreground must call startForeground
            // soon after starting, so this runs before the intent reaches the worker thread.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered under that name or writing throws.
        String result = "ERROR";
        if (cacheMap != null) {
            saveTask = new SimpleDownloadTask();
            try {
                cacheMap.save(this, filename, saveTask);
                result = saveTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
