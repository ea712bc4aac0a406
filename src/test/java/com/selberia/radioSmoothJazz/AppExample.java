/*
 * Runs the cache service and the playlist manager end to end under Robolectric and prints what
 * they report, taking the cache file name, a comma-separated URL list and a playlist file from
 * system properties. Each step starts its intents through the application and then calls deliver,
 * which has the host run them and prints and clears the recorded broadcasts, so each printed batch
 * belongs to one step. The cache is switched, each URL downloaded, and the cache saved and loaded
 * back before its entries are printed. After that the playlist is loaded, expanded with the app's
 * arrays, saved, loaded again and printed track by track.
 */
package com.selberia.radioSmoothJazz;

import static com.selberia.radioSmoothJazz.Radio169760_PlaylistManager.*;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start command: the app's services under Robolectric, driven as its screens and
 * Android would drive them. Input: -Dcache=FILE -Durls=URL,URL -Dplaylist=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * The recorded actions are the nine cache broadcasts plus the five playlist ones. concat joins
     * them because a varargs call cannot take an existing array and extra items together.
     */
    private final List<Intent> broadcasts = host.record(concat(AudioCacheServiceTest.BROADCASTS,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_ERROR));

    /**
     * copyOf grows the first array to the full length, with the new slots null, and arraycopy then
     * fills those slots. For example, 9 cache actions and 5 playlist actions give 14.
     */
    private static String[] concat(String[] first, String... second) {
        String[] all = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** Hands on what was started, then prints each broadcast the app sent. */
    private void deliver(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.deliver();
        for (Intent broadcast : broadcasts) {
            System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        // Cleared so the next deliver prints only the broadcasts its own intents caused.
        broadcasts.clear();
    }

    private Intent cacheAction(String name) {
        return new Intent(AudioCacheServiceTest.ACTION + name).setClass(app, AudioCacheService.class);
    }

    @Test
    public void run() {
        String cache = System.getProperty("cache", "example_cache");
        // When urls is unset, splitting "" yields one empty string rather than an empty array, so
        // the loops below see a single "" entry.
        String[] urls = System.getProperty("urls", "").split(",");
        String playlistFile = System.getProperty("playlist", "example_playlist");

        AudioCacheService service = host.bind(AudioCacheService.class);
        service.switchCache(cache, false);
        // With no intents this still lets the host run, and it prints whatever the cache switch
        // broadcast.
        deliver();
        for (String url : urls) {
            // Skips the empty entries left by an unset property or by doubled commas.
            if (url.length() > 0) {
                deliver(cacheAction("DOWNLOAD").putExtra(AudioCacheServiceTest.EXTRA + "FROM_URI", url));
            }
        }
        deliver(cacheAction("SAVE_CACHE"));
        // The cache is saved and then loaded, so the entries printed below are the ones read back
        // from the file.
        deliver(cacheAction("LOAD_CACHE"));
        for (String url : urls) {
            CacheItem item = service.getItem(url);
            System.out.println("cached " + url + " status " + item.status + " downloaded " + item.cached + " at " + item.path);
        }

        deliver(buildLoadIntent(app, playlistFile));
        // A missing or unreadable file leaves no current playlist, and expanding with no playlist
        // answers an error. An empty one is therefore set first.
        if (getCurrentPlaylist() == null) {
            setCurrentPlaylist(new Playlist.PlaylistExpander("example", "Example").build());
        }
        // Both intents go in one batch: the expansion saves to playlistFile, and the load that
        // follows reads that save back.
        deliver(PlaylistManagerTest.expand(app, playlistFile), buildLoadIntent(app, playlistFile));
        Playlist playlist = getCurrentPlaylist();
        System.out.println("playlist " + playlist.id + " \"" + playlist.name + "\", status " + readStatus(app));
        for (Playlist.Track track : playlist.tracks) {
            System.out.println("  track " + track.file + " \"" + track.title + "\" " + track.description + ", type " + track.type);
        }
    }
}
