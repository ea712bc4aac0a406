package com.selberia.radioSmoothJazz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new map and registers it with AudioCacheService under
 * that name before it broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * can't be read. Every broadcast echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
        broadcast.putExtra("com.selberia.radioSmoothJazz.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
