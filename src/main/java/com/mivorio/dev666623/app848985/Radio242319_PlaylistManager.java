/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by
 * intents whose action is ACTION_PREFIX plus "action.LOAD", "action.EXPAND", "action.SAVE" or
 * "action.CANCEL". Each step writes a PlaylistStatus to the volatile field and to shared
 * preferences, so the static isBusy, isLoading and isExpanding helpers can read progress from any
 * context. Outcomes go out as LocalBroadcastManager broadcasts carrying the filename, playlist id
 * or status name. The static lastPlaylist is shared state: a successful LOAD or EXPAND sets it,
 * and EXPAND and SAVE work on it, so it must already be set, by LOAD or by setLastPlaylist, before
 * those actions. CANCEL is handled in onStartCommand, which flags the loader and expander that the
 * worker thread is checking.
 */
package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242319_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use this prefix, while extra keys use EXTRA_PREFIX, which lacks
     * the "Radio242319." segment, so the two families of strings never share a prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.";

    // Use keys to retrieve extra data from intents
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in int arithmetic; it applies
     * only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;
    /**
     * A max age of zero or less makes loadPlaylist accept a file with any timestamp.
     */
    private static final long NO_MAX_AGE_MILLISECONDS = 0;

    /**
     * Status is persisted under this preferences name so that a new service instance, or a static
     * helper called from another component, sees the last recorded state.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev666623.app848985.Radio242319.PlaylistManager";
    private static final String STATUS_PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced after a successful LOAD or
     * EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    /**
     * loader and expander are written on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // You must implement the default constructor.
    public Radio242319_PlaylistManager() {
        super("Radio242319_PlaylistManager");
    }

    /********* Message composers ************/

    static Intent createLoadIntent(Context context, String filename) {

        // Create the intent to be passed to the service; specify the task action
        Intent it = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio242319_PlaylistManager.class);

        // Pass filename and age parameters as extras
        it.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // Passing zero here overrides the one-day default, so a file created by this intent is
        // loaded however old it is.
        it.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", NO_MAX_AGE_MILLISECONDS);

        return it;
    }

    /********* Group of methods that tracks playlist status ************/

    static boolean isBusy(ContextWrapper ctx){
        PlaylistStatus currentStatus = loadStatus(ctx);
        // EXPANDING counts as busy here and as loading in isLoading.
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper ctx){
        PlaylistStatus currentStatus = loadStatus(ctx);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper ctx){
        PlaylistStatus currentStatus = loadStatus(ctx);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus loadStatus(ContextWrapper ctx){
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS, 0);
        if(prefs != null && prefs.contains(STATUS_PREFS_STATUS)){
            // The stored string must be the name of a PlaylistStatus constant, as setStatus writes
            // it.
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, 0);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(STATUS_PREFS_STATUS, status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // runs and any reader sees it at once.
                editor.commit();
            }
        }
    }

    /********* Methods that manage interthread/interservice communications ************/

    public static String getActionPrefix() {
        // Prefix shared by this service's actions and broadcasts
        return ACTION_PREFIX;
    }

    private void broadcastError(String filename, String playlistId){
        Intent bit = new Intent();
        bit.setAction(getActionPrefix() + "broadcast.ERROR");
        bit.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, letting receivers tell the error
        // kinds apart.
        bit.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if(filename != null) bit.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if(playlistId != null) bit.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(bit);
    }

    static void setLastPlaylist(Playlist p){
        lastPlaylist = p;
    }
    static Playlist getLastPlaylist(){
        return lastPlaylist;
    }

    /************* Playlist loading, saving, expanding *******************/

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in a field so a CANCEL or onDestroy can mark it cancelled while load() is running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        // Instantiate the PlaylistLoader object
        if(loader != null) {
            try {
                // Captured before load(), so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null and leaves the status at LOADING.
                if(!loader.isCancelled() && !loader.isFailed()) {
                        // If max age was not specified, ignore timestamp
                    long age = now - loader.timestamp;
                        // Example: maxAge 86,400,000 and a timestamp two hours back give age
                        // 7,200,000, so the file is FRESH; a timestamp ahead of now gives a
                        // negative age and STALE; maxAge 0 always passes.
                        if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores lastPlaylist and
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                    }else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist pl, String filename){
        if(pl != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to save; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent bit = new Intent();
                bit.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                bit.addCategory(Intent.CATEGORY_DEFAULT);
                bit.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bit);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**********  Lifecycle methods  ****************/

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled, since every result is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this); // Get broadcast manager
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; a running or pending load is marked cancelled
        // through its state field.
        if(status != PlaylistStatus.SAVING && loader != null){
            if(loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /************* Command processor  *******************/

    @Override
    protected void onHandleIntent(Intent inIntent) {
        if(inIntent != null){
            final String act = inIntent.getAction();

            if((getActionPrefix() + "action.LOAD").equals(act))
            {
                // LOADING is recorded before the filename is checked, so a bad request still
                // passes through that state.
                setStatus(PlaylistStatus.LOADING);
                String filename = inIntent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                long maxAge = inIntent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECONDS);
                if(filename != null && !"".equals(filename))
                {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist loaded just as
                    // CANCEL arrived is still reported as CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if (pl != null) {
                        // Notify user interface of successful load
                        if(pl != null) {
                            Intent bit = new Intent();
                            bit.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bit.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch it at once with
                            // getLastPlaylist.
                            setLastPlaylist(pl);
                            bit.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            bit.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(bit);
                        }
                    }else{
                        // Notify user interface of failed load
                        Intent bit = new Intent();
                        bit.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bit.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here says why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed.
                        bit.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        bit.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bit);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if((getActionPrefix() + "action.EXPAND").equals(act))
            {
                // Fill the playlist with the tracks from the given resource arrays
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist kept by an earlier LOAD, EXPAND or
                // setLastPlaylist call.
                Playlist pl = getLastPlaylist();
                if(pl == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = pl.id;
                Playlist newPl = null;

                final int defaultRes = 0;

                // The four resource ids name string arrays read below.
                int filesRes = inIntent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", defaultRes);
                int titlesRes = inIntent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", defaultRes);
                int descsRes = inIntent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", defaultRes);
                int tracksTypesRes = inIntent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", defaultRes);

                String filename = inIntent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A missing filename gives null, which is not equal to "", so the save flag is
                // still read; savePlaylist then turns it into ERROR_SAVING.
                if(!"".equals(filename)){
                    saveAfterExpanding = inIntent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                }

                // The cancelled flag is checked once here; a CANCEL arriving later is seen through
                // expander.isCancelled() after building.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }else if(pl != null) {
                    Resources r = getResources();
                    if(r != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if(expander != null) {
                            // The four arrays go to addTracks in this same order: files, titles,
                            // descriptions, track types.
                            String[] fileStrings = r.getStringArray(filesRes);
                            String[] titleStrings = r.getStringArray(titlesRes);
                            String[] descStrings = r.getStringArray(descsRes);
                            String[] trackTypesStrings = r.getStringArray(tracksTypesRes);

                            // Copy the playlist details into the expander
                            expander.description = pl.description;
                            expander.imageUrl = pl.imageUrl;
                            expander.author = pl.author;
                            expander.link = pl.link;
                            expander.storageName = pl.folder;
                            newPl = expander.addTracks(fileStrings, titleStrings, descStrings, trackTypesStrings).build();
                        }
                    }
                }

                // Check for cancellation
                if(expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }else if(newPl != null) {// Check for success
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the original playlist, while lastPlaylist becomes the
                    // newly built one.
                    AudioService.onPlaylistExpanded(pl);

                    // Broadcast successful expansion
                    if(newPl != null) {
                        Intent bit = new Intent();
                        bit.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bit.addCategory(Intent.CATEGORY_DEFAULT);
                        setLastPlaylist(newPl);
                        bit.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPl.id);
                        broadcastManager.sendBroadcast(bit);
                    }
                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding){
                        savePlaylist(newPl, filename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if((getActionPrefix() + "action.SAVE").equals(act))
            {
                // savePlaylist sets SAVING again only when its inputs pass its checks.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getLastPlaylist();
                String filename = inIntent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(pl, filename);
            }
            else if((getActionPrefix() + "action.CANCEL").equals(act))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /***************** Command receiver ***********************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String act = intent.getAction();
            // onStartCommand runs on the main thread, so a CANCEL reaches the flags while an
            // earlier intent is still running on the worker thread; super then queues it, where
            // onHandleIntent ignores it.
            if ((getActionPrefix() + "action.CANCEL").equals(act)) {
                // Just set the cancelled flag and stop work
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // pending work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
