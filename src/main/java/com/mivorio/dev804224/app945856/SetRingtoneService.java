/*
 * Turns one track into the device's default ringtone, notification or alarm sound, working as an
 * IntentService so each request runs on its worker thread. onHandleIntent picks the source stream
 * (a bundled asset, a local file, or a remote file that download fetches into the cache first),
 * store copies that stream into the shared folder for the sound type and inserts a MediaStore row,
 * and RingtoneManager is then pointed at that row. Whatever happens, exactly one local broadcast
 * goes out at the end: RINGTONE_SET on success, ERROR otherwise.
 */
package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, a local file or a remote file, downloaded first) into shared storage, registers it with MediaStore
 * and makes it the default ringtone, notification or alarm sound. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev804224.app945856.SetRingtoneService.ERROR";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves item null, so the request falls through to the ERROR broadcast
        // rather than throwing.
        AudioItem item = intent == null ? null : intent.getParcelableExtra(AUDIO_ITEM);
        // With no type extra the sound becomes the phone ringtone.
        int type = intent == null ? 0 : intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and only becomes RINGTONE_SET after the default has been set,
        // so an unsupported type, a missing item or any exception all report ERROR.
        Intent result = new Intent(ERROR);
        try {
            // Other track types, such as LIVE_STREAM, are skipped here and end in ERROR, since
            // there is no file to copy.
            if (item != null && (item.isAsset() || item.type == AudioItem.TrackType.LOCAL_FILE || item.type == AudioItem.TrackType.REMOTE_FILE)) {
                String folder = intent.getStringExtra(AUDIO_FOLDER);
                // Only a remote track is downloaded; assets and local files are read in place.
                File download = item.type == AudioItem.TrackType.REMOTE_FILE ? download(item.uri) : null;
                // An asset is looked up under the folder extra when one is given, e.g. folder "X"
                // and uri "tone_1.ogg" open "X/tone_1.ogg"; a local file uses the path part of its
                // uri.
                try (InputStream in = item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                        : new FileInputStream(download != null ? download.getPath() : Uri.parse(item.uri).getPath())) {
                    // The row is stored and fully written before it becomes the default, so the
                    // default never points at a half-copied sound.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                    result = new Intent(RINGTONE_SET);
                } finally {
                    // The temporary download is removed even when the copy or MediaStore insert
                    // fails.
                    if (download != null) download.delete();
                }
            }
        } catch (Exception e) {
            // Swallowing the exception lets the ERROR broadcast below still go out.
            e.printStackTrace();
        }
        // The default category lets receivers whose filters list it, as the tests' do, match this
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Downloads a remote track whole into the cache folder. */
    private File download(String uri) throws Exception {
        // One fixed file name is reused, so each remote request overwrites the previous download.
        File file = new File(getCacheDir(), "sound_download");
        // The listener takes no action on anything it is told; the caller only needs the finished
        // file.
        ChunkedDownloader.download(uri, file, null, null, new ChunkedDownloader.ProgressListener() {
            @Override
            public int getProgressStep() { return Integer.MAX_VALUE; }

            @Override
            public void setTotalBytes(long totalBytes) { }

            @Override
            public boolean onProgress(long progressBytes) { return false; }
        });
        return file;
    }

    /** Writes the sound into the shared folder of its type and returns its MediaStore uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws Exception {
        // Any type other than alarm or notification is filed with the ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true for the standard types, matching the folder
        // chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // From Android Q the row gets a path relative to shared storage and the system places the
        // file; before Q the row records the absolute file path that is then written directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        else values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The row is inserted before any bytes are written because from Q the returned uri is the
        // only way to open the output.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Creating the folder matters before Q, when the bytes go to the file through
        // FileOutputStream.
        file.getParentFile().mkdirs();
        try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports end of stream with -1.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return uri;
    }
}
