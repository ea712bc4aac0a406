/*
 * Tests Radio169760_PlaylistManager by starting its action intents and checking three things. The
 * first is the broadcasts, reduced by answers() to "ACTION STATUS" strings. The second is the
 * status it stores in shared preferences, read through readStatus. The third is the current
 * playlist, which a successful load or expand also places in AudioService.playlist. Both static
 * playlists are cleared before each test so that nothing carries over from an earlier one.
 */
package com.selberia.radioSmoothJazz;

import static com.selberia.radioSmoothJazz.Radio169760_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> broadcasts = host.record(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED,
            BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_ERROR);

    @Before
    public void noPlaylist() {
        // Both fields are static and live on between tests in the same JVM, so they are reset
        // here.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /**
     * Actions are named by the manager's prefix followed by "action." and the word. A null
     * filename is allowed, as CANCEL uses one.
     */
    private Intent action(String name, String filename) {
        return new Intent(getActionPrefix() + "action." + name).setClass(app, Radio169760_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expand(String filename) {
        return expand(app, filename);
    }

    /** EXPAND with the app's playlist arrays, saving to filename after. */
    static Intent expand(Context context, String filename) {
        return new Intent(getActionPrefix() + "action.EXPAND").setClass(context, Radio169760_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Sample playlist "jazz", which repeats, sits at track 1 and position 4200, and has two tracks
     * with types "2" and "3".
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("jazz", "Evening");
        expander.repeat = true;
        expander.currentTrack = 1;
        expander.currentPosition = 4200;
        return expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"2", "3"}).build();
    }

    private void run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.deliver();
    }

    /** The action's last word and the status extra of each broadcast, e.g. "ERROR ERROR_SAVING". */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            // For example, the action ending ".ERROR" with status ERROR_SAVING becomes "ERROR
            // ERROR_SAVING", and one with no status is just its last word.
            answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        // Clears as it reads, so each call returns only the broadcasts since the last call.
        broadcasts.clear();
        return answers;
    }

    @Test
    public void aSavedPlaylistLoadsBackFresh() {
        setCurrentPlaylist(playlist());
        run(action("SAVE", "jazz.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), answers());
        // Cleared so that the playlist checked below can only come from the file.
        setCurrentPlaylist(null);

        run(buildLoadIntent(app, "jazz.json"));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        // Read before answers(), which clears the list.
        assertEquals("jazz", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(List.of("PLAYLIST_LOADED"), answers());
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Evening", loaded.name);
        assertTrue(loaded.repeat);
        // shuffle was never set on the expander, so it must load as false.
        assertFalse(loaded.shuffle);
        assertEquals(1, loaded.currentTrack);
        assertEquals(4200, loaded.currentPosition);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(1);
        assertEquals("b.mp3 B second 3", track.file + " " + track.title + " " + track.description + " " + track.type);
    }

    @Test
    public void loadAnswersMissingStaleUnreadableAndNamelessFiles() throws Exception {
        run(buildLoadIntent(app, "absent.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), answers());

        setCurrentPlaylist(playlist());
        run(action("SAVE", "old.json"));
        // Waiting 20 ms and then allowing a maximum age of 10 ms makes the saved file too old, so
        // the load answers STALE.
        Thread.sleep(20);
        run(action("LOAD", "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), answers());

        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // Unreadable content answers PLAYLIST_NOT_LOADED, while an empty filename answers a plain
        // ERROR. Both carry ERROR_LOADING, which also stays as the stored status.
        run(buildLoadIntent(app, "broken.json"), buildLoadIntent(app, ""));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), answers());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void expandAddsTheAppTracksThenSaves() {
        setCurrentPlaylist(playlist());
        // Expansion must keep the playlist's id, repeat flag and position while taking track
        // titles from the app's arrays. It then saves, and reloading the saved file gives the same
        // track count.
        run(expand("expanded.json"));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("jazz", expanded.id);
        assertTrue(expanded.repeat);
        assertEquals(4200, expanded.currentPosition);
        assertEquals(2, expanded.tracks.size());
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);

        run(buildLoadIntent(app, "expanded.json"));
        assertEquals(2, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistAnswerErrors() {
        // Without a current playlist, expand answers ERROR_EXPANDING and SAVE answers
        // ERROR_SAVING, and no file may be written.
        run(expand("none.json"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), answers());
        run(action("SAVE", "none.json"));
        assertEquals(List.of("ERROR ERROR_SAVING"), answers());
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        setCurrentPlaylist(playlist());
        run(action("SAVE", "jazz.json"));
        answers();
        // The worker looper is found by the thread name IntentService gives it and then paused.
        // That keeps each task queued and not yet run when CANCEL arrives in the same batch.
        for (Intent task : new Intent[]{buildLoadIntent(app, "jazz.json"), expand("jazz.json")}) {
            host.service(Radio169760_PlaylistManager.class);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("IntentService[Radio169760_PlaylistManager]")) {
                    shadowOf(looper).pause();
                }
            }
            run(task, action("CANCEL", null));
        }
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), answers());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        // Title "B" from the sample is still there, so the cancelled expansion never replaced the
        // tracks.
        assertEquals("B", getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // The status is written straight into preferences under "STATUS" as the enum name.
            // commit is synchronous, so readStatus sees it at once. Each query helper must be true
            // only for the statuses its name covers.
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, readStatus(app));
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, isLoadingOrExpanding(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, isSavingOrExpanding(app));
        }
    }
}
