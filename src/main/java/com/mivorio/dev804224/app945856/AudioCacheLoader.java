package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under the FILENAME extra and registers it with AudioCacheService under
 * that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast with the
 * request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    private volatile DownloadTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap();
        loadTask = new SimpleDownloadTask();
        String result = "CANCELLED";
        try {
            cacheMap.load(this, filename, loadTask);
            if (!loadTask.isCancelled()) {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
