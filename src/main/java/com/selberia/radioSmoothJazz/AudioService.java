package com.selberia.radioSmoothJazz;

/**
 * The app's player is not among these sources; this holds only what the playlist manager calls:
 * each call keeps the playlist it is handed as the one to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void playlistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void playlistExpanded(Playlist pl) {
        playlist = pl;
    }
}
