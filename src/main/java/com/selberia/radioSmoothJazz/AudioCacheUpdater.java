package com.selberia.radioSmoothJazz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED):
 * KEY becomes cached and DOWNLOADED at PATH in the map registered under AUDIO_CACHE_FILENAME, or
 * else in the file's own entries, and the file is written. SAVED or ERROR carries the extras of
 * the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        if (!"com.selberia.radioSmoothJazz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException newFile) {
                    // the file is written below with this entry alone
                }
            }
            map.setPath(key, intent.getStringExtra("com.selberia.radioSmoothJazz.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
