package com.taltenix.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new cache, registers it with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND, or ERROR. The
 * MERGE_AND_DELETE extra is passed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
        // The message starts as ERROR. Only a full load or a missing file changes it, so any other
        // IOException is broadcast as ERROR.
        Intent message = new Intent("com.example.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
        // Passed back as given, false when absent, for the receiver of the result to act on.
        message.putExtra("com.example.songs.ikhits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.songs.ikhits.extra.MERGE_AND_DELETE", false));
        try {
            // A file with more items than the capacity drops the earliest ones while loading and
            // deletes their files, with no listener to tell.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, fileName);
            // Registered only after the whole file was read, so a failed load registers nothing.
            AudioCacheService.registerCache(fileName, cache);
            message.setAction("com.example.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
        }
        catch (FileNotFoundException e) {
            message.setAction("com.example.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
