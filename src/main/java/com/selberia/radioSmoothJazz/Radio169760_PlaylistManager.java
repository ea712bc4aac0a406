/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is tracked by setStatus, which writes
 * both a volatile field and a SharedPreferences entry under "STATUS", so readStatus and the isXxx
 * helpers work from any component with a context. A successful load or expand stores the result in
 * the static currentPlaylist before broadcasting, and a save writes whatever that field holds, so
 * it needs that field filled first by a load, an expand or setCurrentPlaylist. Cancel intents are
 * acted on in onStartCommand on the main thread, where they can reach the store or expander the
 * worker is running.
 */
package com.selberia.radioSmoothJazz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio169760_PlaylistManager extends IntentService {

    /**
     * All action and broadcast strings share this prefix, which keeps them distinct from other
     * intents in the app's local broadcast space.
     */
    public static String getActionPrefix() { return "com.selberia.radioSmoothJazz.Radio169760.PlaylistManager." ;  }
    /**
     * The action constants are private, so intents carrying them have to be built inside this
     * class, as buildLoadIntent does for ACTION_LOAD.
     */
    private static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";

    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT; the NOT_LOADED
     * and ERROR ones also carry EXTRA_STATUS with the status name at the time of sending.
     */
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_PLAYLIST_LOADED         = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String  BROADCAST_PLAYLIST_SAVED          = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String  BROADCAST_PLAYLIST_EXPANDED       = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String  BROADCAST_PLAYLIST_ERROR          = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Name of the private preferences file that holds the persisted status under the key "STATUS".
	 */
	public static final String  PREFS_NAME                         = "com.selberia.radioSmoothJazz.Radio169760.PlaylistManager" ;

    /**
     * Static, so the last loaded or expanded playlist outlives a single service instance and stays
     * readable by other components after this service stops.
     */
    private static Playlist         currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so once set it holds for the rest of this instance.
     */
    private		   volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read this
     * rather than the preferences.
     */
    private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever PlaylistStore ran last, for a load or a save, so a cancel or onDestroy can
     * reach it from the main thread.
     */
    private volatile Playlist.PlaylistStore   loader;
    /**
     * Assigned while handling ACTION_EXPAND and left in place afterwards, so a later load in the
     * same instance still sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds an intent that starts this service to load the given playlist file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        // Setting the class makes this an explicit intent that starts this service rather than
        // resolving by action alone.
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio169760_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept the stored playlist at any age; an intent
        // lacking this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*****************************************************************************
     * Constants (keys for Bundle extras)
     *
     */
    public  static final String EXTRA_FILENAME                                   = "com.selberia.radioSmoothJazz.PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_MAX_AGE_MILLISECS                          = "com.selberia.radioSmoothJazz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Added to LOADED and EXPANDED broadcasts, and to ERROR broadcasts when a playlist id is
     * known.
     */
    public  static final String EXTRA_PLAYLIST_ID                                = "com.selberia.radioSmoothJazz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string arrays read in ACTION_EXPAND; a missing extra yields
     * 0.
     */
    public  static final String EXTRA_FILES_RES_ID                               = "com.selberia.radioSmoothJazz.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID                        = "com.selberia.radioSmoothJazz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID                              = "com.selberia.radioSmoothJazz.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID                         = "com.selberia.radioSmoothJazz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_STATUS                                     = "com.selberia.radioSmoothJazz.PlaylistManager.extra.STATUS";
    /**
     * Honoured in ACTION_EXPAND only when EXTRA_FILENAME is not the empty string.
     */
    public  static final String EXTRA_SAVE_AFTER_EXPANDING                       = "com.selberia.radioSmoothJazz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*****************************************************************************
     * Status reporting / setter methods
     *
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // These helpers read the persisted status, not the instance field, so callers need no
        // reference to the running service.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper) ;
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper) ;
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever written; Enum.valueOf throws
     * IllegalArgumentException for stored text that is not a PlaylistStatus name, and writeStatus
     * stores only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null ) {
            if (prefs.contains("STATUS") ) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Both copies are updated before any broadcast that follows, so EXTRA_STATUS and readStatus
     * agree with what receivers are told.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }
    /*****************************************************************************
     * Currently loaded/saved/expanded playlist
     *
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio169760_PlaylistManager() {
        super("Radio169760_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent, where
        // every broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Still queues the intent for onHandleIntent, including a cancel intent, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store running while status is SAVING is left alone, so destroying the service does not
        // cancel a save in progress; only PENDING or RUNNING states are changed, leaving finished
        // stores with their final state.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING || loader.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING) {
                loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called when an action is delivered as a result of a call to startService(). This service will
     * be stopped as soon as there are no more actions left in the queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, SAVE and EXPAND never overlap within this
        // service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (1000 × 60 × 60 × 24) applies only when the extra
                // is absent; buildLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // default: one day
                String playlistId = null;
                Playlist pl = null;
                    // A null or empty name skips loading and reports ERROR_LOADING with no
                    // playlist id.
                    if (fn == null || "".equals(fn)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fn, playlistId);
                    } else {
                        pl = loadPlaylist(fn, maxAge);
                        // Any of three cancel sources wins over the load result: the service flag,
                        // the store just used, or an expander left from an earlier expand in this
                        // instance.
                        if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()) ){
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fn, playlistId);
                        } else {
                            // A null result carries the reason set by loadPlaylist in
                            // EXTRA_STATUS: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                            // store ended FAILED.
                            if (pl != null) {
                                broadcastLoaded(fn, pl);
                            } else {
                                broadcastNotLoaded(fn);
                            }
                        }
                    }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist, not anything in the intent; a null playlist
                // or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, fn);
            }

            else if (ACTION_EXPAND.equals(action)) {
               // With no current playlist, fn stays "" and saveAfterExpanding false, and the flow
               // falls through to ERROR_EXPANDING below.
               setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                String fn = "";
                String playlistId = null;
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                if (pl != null) {
                    playlistId = pl.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fn = intent.getStringExtra(EXTRA_FILENAME);
                    // With EXTRA_FILENAME absent fn is null, and !"".equals(null) is true, so the
                    // flag alone decides; the later save then reports ERROR_SAVING for the null
                    // name.
                    saveAfterExpanding = !("".equals(fn)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent ran is reported here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the build so a cancel
                            // from onStartCommand can reach it mid-build; repeat, shuffle, current
                            // track and position are copied so the expanded playlist keeps the
                            // source's playback state.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            // getStringArray throws Resources.NotFoundException for an id of 0, so
                            // all four resource extras must be supplied.
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);
                            expander.repeat = pl.repeat;
                            expander.shuffle = pl.shuffle;
                            expander.currentTrack = pl.currentTrack;
                            expander.currentPosition = pl.currentPosition;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Outcome order: cancellation is checked first, then a built playlist, and
                // otherwise an error.
                if (pl != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (pl != null) {
                        // AudioService receives the expanded playlist, as receivers of the
                        // broadcast do through getCurrentPlaylist.
                        AudioService.playlistExpanded(expanded);
                    }
                    // The EXPANDED broadcast is sent before any save starts; savePlaylist then
                    // moves status to SAVING and on to SAVED or ERROR_SAVING.
                    broadcastExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fn);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
               }

            }

            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /*****************************************************************************
     * Playlist save/load
     *
     */
    private void savePlaylist(Playlist pl, String fn) {
        if (pl == null || fn == null || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistStore saver = new Playlist.PlaylistStore(pl);
            // The saver goes into the shared loader field so a cancel can reach it; onDestroy
            // leaves it running while status is SAVING.
            this.loader = saver;
            try {
                saver.save(this, fn);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fn);
            }
            catch (IOException e) {
                // Only IOException is caught; receivers then get ERROR_SAVING with the filename.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fn, null);
            }
        }
    }

    /**
     * Returns null unless the load finished without cancel or failure and the playlist is fresh.
     * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING (content that can't be read), or is
     * left as LOADING after a cancel.
     */
    private Playlist loadPlaylist(String fn, long maxAge) {
        // Kept both in the field, for cancellation from the main thread, and in a local, which the
        // checks below use.
        Playlist.PlaylistStore loader = this.loader = new Playlist.PlaylistStore();
        Playlist pl = null;
        try {
            // Taken before load so time spent reading the file does not add to the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, fn);
            if (loader.isCancelled() || loader.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
                // cancelled or failed: no playlist is returned
            } else {
                long age = (now - loader.timestamp);
                // A maxAge of 0 or less accepts any age; otherwise the age must lie in 0..maxAge.
                // Example: maxAge 86,400,000 with a timestamp two days old gives age 172,800,000,
                // so status becomes STALE and null is returned; a timestamp later than now gives a
                // negative age and is also STALE.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    pl = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.playlistLoaded(pl);
               } else {
                    setStatus(PlaylistStatus.STALE);
               }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come first to give a
            // missing file its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    private void broadcastSaved(String fn) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String fn, Playlist pl) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sendBroadcast so any receiver reading getCurrentPlaylist gets this playlist.
        currentPlaylist = pl;
        broadcast.putExtra(EXTRA_FILENAME, fn);
        if (pl != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNotLoaded(String fn) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason the load returned no playlist.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fn, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // fn and playlistId are added only when non-null, so receivers must treat both extras as
        // optional.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
            broadcast.putExtra(EXTRA_FILENAME, fn);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist pl) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, the static field is set before receivers are notified.
        currentPlaylist = pl;
        if (pl != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
