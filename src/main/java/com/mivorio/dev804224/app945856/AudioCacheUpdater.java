/*
 * Marks one audio item as downloaded in a cache map file and reports the outcome through local
 * broadcasts. onStartCommand runs on the main thread and, on Android O and later, puts the service
 * in the foreground before each intent is queued. onHandleIntent then takes queued intents one at
 * a time on the worker thread, loading the map, updating the entry and saving it. The volatile
 * downloadTask is shared between the two threads, so a CANCEL intent or onDestroy can cancel the
 * load or save in progress. Each result goes out as SAVED, CANCELLED or ERROR.
 */
package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Channel ID used both when onCreate creates the channel and when onStartCommand builds the
     * foreground notification; the two must match.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Task for the load or save now running. It is volatile because the worker thread writes it
     * while onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile DownloadTask downloadTask;
    /**
     * Set just before startForeground and cleared when stopForeground runs, so onHandleIntent and
     * onDestroy leave the foreground only when it was entered.
     */
    private boolean isForeground = false;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The channel must be registered before onStartCommand
        // posts a notification to it; it is low importance, hidden on the lock screen and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Copied to a local first because the worker thread can set the field to null between the
        // check and the cancel call.
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
            downloadTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every non-null intent, CANCEL included, enters the foreground here before its action
            // is checked; a CANCEL then leaves it again a few lines below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would see it only
            // after the running request finishes. The worker finds isCancelled() true once its
            // load or save returns, and stopSelf leads on to onDestroy.
            if ((action != null) && action.equals("com.mivorio.dev804224.app945856.AudioCacheUpdater.action.CANCEL")) {
                DownloadTask task = downloadTask;
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, CANCEL included, where it just
        // falls through to the foreground cleanup.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each outcome jump past the remaining steps straight to the foreground
        // cleanup at the end.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be present and non-empty. The first one that fails
                // sends ERROR, and nothing is read or written.
                if ((cacheFilename == null) || (cacheFilename.length() == 0)) {
                    broadcastError(intent);
                } else {
                    final String itemId = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.KEY");
                    if ((itemId == null) || (itemId.length() == 0)) {
                        broadcastError(intent);
                    } else {
                        final String clipPath = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.PATH");
                        if ((clipPath == null) || (clipPath.length() == 0)) {
                            broadcastError(intent);
                        } else {
                            // The map starts empty and is filled by load. If the file is missing,
                            // the entry below is added to the empty map and the save writes it
                            // out.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // The worker keeps its own reference: onDestroy clears the field.
                            DownloadTask loadTask = downloadTask = new SimpleDownloadTask();
                            try {
                                audioCacheMap.load(this, cacheFilename, loadTask);
                                // Cancellation is checked only after load returns, so a cancelled
                                // load skips the update and the save and reports CANCELLED.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    downloadTask = null;
                                    break handleIntent;
                                }

                                downloadTask = null;
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error here
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                downloadTask = null;
                                break handleIntent;
                            }

                            // Example: KEY "a", PATH "/music/a.mp3" and cache file "cache" leave
                            // entry "a" with that path, cached true and state DOWNLOADED, which
                            // save then writes back to "cache".
                            audioCacheMap.setFilePath(itemId, clipPath);
                            audioCacheMap.setCached(itemId, true);
                            audioCacheMap.setStatus(itemId, CacheItem.CacheState.DOWNLOADED);
                            if ((cacheFilename != null) && (cacheFilename.length() > 0)) {
                                DownloadTask saveTask = downloadTask = new SimpleDownloadTask();
                                try {
                                    audioCacheMap.save(this, cacheFilename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handleIntent;
                                    }

                                    downloadTask = null;

                                    // Success is reported as SAVED with a copy of the request's
                                    // extras, so receivers can tell which item and file it
                                    // concerns.
                                    Intent i = new Intent();
                                    i.setAction("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.SAVED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(i);
                                    break handleIntent;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reached when save throws IOException; the success and cancel paths
                            // break out before it.
                            broadcastError(intent);
                        }
                    }
                }
            } else if ("com.mivorio.dev804224.app945856.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Every intent ends here whatever its outcome, so the foreground notification does not
        // stay up between requests.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Reports a cancelled load or save, copying the request's extras so the receiver can match it
     * to its request.
     */
    private void broadcastCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reports bad extras or a failed load or save, with the request's extras copied across as for
     * CANCELLED and SAVED.
     */
    private void broadcastError(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }
}
