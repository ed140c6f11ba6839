package com.taltenix.songs.ikhits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same notification id serves the saver and AudioCacheUpdater, which both call
     * showSavingNotification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground itself; this shows
     * its notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static void showSavingNotification(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In onCreate, so once per service instance, before any intent is handled.
        showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.songs.ikhits.extra.FILENAME");
        // Null when nothing is registered under that name. Then nothing is written and ERROR is
        // broadcast.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts as ERROR; only a finished save turns it into SAVED.
        Intent message = new Intent("com.example.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.songs.ikhits.extra.FILENAME", fileName);
        if (cache != null) {
            try {
                cache.save(this, fileName);
                message.setAction("com.example.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            }
            catch (IOException e) {
                // Only logged; the ERROR broadcast still carries FILENAME.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
