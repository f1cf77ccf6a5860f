/*
 * Reads the title and bitrate tags of one packed asset in the background: the descriptor's file,
 * offset and length feed a MediaMetadataRetriever, FileMetadataTask.read builds the AudioInfo, and
 * the TrackInfoTask base passes the result on to its handler.
 */
package com.mivorio.dev804224.app945856;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate tags of an asset; closes the asset's descriptor when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackInfoTaskHandler handler) {
        super(handler);
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length select the asset's bytes
            // within the file that holds it.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return AudioInfo.empty();
        } finally {
            FileMetadataTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
