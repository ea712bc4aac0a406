/*
 * Holds a playlist's tracks and playback settings as public fields, and two helpers build one.
 * PlaylistStore turns a playlist into a JSON object with a save timestamp and back, keeping the
 * parsed object so that Playlist(store, context) can read it after a load or save.
 * PlaylistExpander assembles a new playlist from parallel string arrays and copies its own
 * settings onto it in build. Both helpers report progress through a volatile state field that
 * another thread may set to cancel.
 */
package com.selberia.radioSmoothJazz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        /**
         * A number parsed from the track-type strings given to addTracks; 0 when the stored file
         * lacks it.
         */
        public final int type;

        Track(String file, String title, String description, int type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public boolean repeat;
    public boolean shuffle;
    public int currentTrack;
    public int currentPosition;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.json is null until a load has finished or a save has built it, so the store must
        // have done one of these first. Missing fields read as "", false or 0, and every element
        // of tracks must be a JSON object.
        this(store.json.optString("id"), store.json.optString("name"));
        repeat = store.json.optBoolean("repeat");
        shuffle = store.json.optBoolean("shuffle");
        currentTrack = store.json.optInt("currentTrack");
        currentPosition = store.json.optInt("currentPosition");
        JSONArray array = store.json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optInt("type")));
        }
    }

    /**
     * Loads a playlist from, or saves one to, a private file of the app. The file holds the time
     * it was saved, so a loaded playlist's age is known.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * May be set to CANCELLED from another thread while a load runs.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * When the playlist was saved, in ms since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed or built document, which Playlist(store, context) reads directly.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; content it can't read sets the
         * state FAILED and throws an IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistStoreState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // A failure opening or reading the file propagates with state still RUNNING.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each 8192-byte read, so a cancel stops the copy
                // after at most one more chunk.
                while (!isCancelled() && (count = in.read(buffer)) > 0) {
                    content.write(buffer, 0, count);
                }
            }
            // A cancelled load returns without throwing: state stays CANCELLED and json keeps its
            // former value.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                // A document without a timestamp fails here, even if the rest is a valid playlist.
                timestamp = json.getLong("timestamp");
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs the playlist the store was built with; a store made with the no-argument
         * constructor has none.
         */
        public void save(Context context, String fileName) throws IOException {
            state = PlaylistStoreState.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONArray array = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("repeat", playlist.repeat)
                        .put("shuffle", playlist.shuffle)
                        .put("currentTrack", playlist.currentTrack)
                        .put("currentPosition", playlist.currentPosition)
                        .put("tracks", array);
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
            // A failure opening or writing the file leaves state RUNNING, with timestamp and json
            // already replaced.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = PlaylistStoreState.FINISHED;
        }
    }

    /**
     * Builds a playlist from (id, name), the settings set on it and the tracks added from the
     * playlist arrays. cancel() may be called from another thread while it runs.
     */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public boolean repeat;
        public boolean shuffle;
        public int currentTrack;
        public int currentPosition;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * One track per file, with the title, description and track type (a number) at the same
         * index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The state is checked first, so an expander already cancelled stays CANCELLED.
            if (!isCancelled()) {
                state = PlaylistExpanderState.RUNNING;
            }
            // titles, descriptions and trackTypes must each have at least files.length entries,
            // and each type string must parse as an int, or this throws; a cancel stops the loop
            // and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Example: files {"a.mp3"}, titles {"A"}, descriptions {""} and trackTypes {"2"}
                // add one Track with type 2.
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], Integer.parseInt(trackTypes[i])));
            }
            return this;
        }

        /**
         * Copies the expander's settings as they are at this moment; calling it again returns the
         * same Playlist object with the settings copied again. A cancelled expander still returns
         * what was built so far.
         */
        public Playlist build() {
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            if (!isCancelled()) {
                state = PlaylistExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
