package com.selberia.radioSmoothJazz;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the private file of that
 * name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so the service must go to the foreground at once.
     * AudioCacheUpdater does the same.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
