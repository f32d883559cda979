/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports
 * progress both as a PlaylistStatus stored in SharedPreferences and as local broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age. EXPAND builds a larger playlist from the static currentPlaylist plus
 * string-array resources named in extras. SAVE writes currentPlaylist to a file. Because EXPAND
 * and SAVE read that shared static, they depend on an earlier successful load or a call to
 * setCurrentPlaylist. CANCEL is intercepted in onStartCommand on the main thread, where it flags
 * the running loader and expander so the worker reports cancellation.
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

public class Radio242299_PlaylistManager extends IntentService {
 // Prefix of the actions this IntentService can perform, e.g. ACTION_LOAD
    public static String getPrefix() {
        // The same prefix also starts every broadcast action this service sends, such as
        // broadcast.PLAYLIST_LOADED, so receivers must build their filters from getPrefix().
        return "com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.";
    }
        /**
         * Built during class initialisation by appending a suffix to the prefix; for example
         * ACTION_LOAD is the prefix followed by "action.LOAD".
         */
        public static final String ACTION_LOAD = getPrefix()  + "action.LOAD";
 public static final String ACTION_SAVE = getPrefix()  + "action.SAVE";
 public static final String ACTION_EXPAND = getPrefix()  + "action.EXPAND";
 public static final String ACTION_CANCEL = getPrefix()  + "action.CANCEL";
 
 // Extra parameters
 public static final String EXTRA_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
 /**
  * Value in milliseconds; a value of 0 or below turns off the age check in loadPlaylist.
  */
 public static final String EXTRA_MAX_AGE = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
 public static final String EXTRA_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";
 public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
 public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
 public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only EXPAND reads this flag, and EXPAND ignores it when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_PLAYLIST = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // default maximum age before a playlist is regarded as stale
    public static final long MAX_AGE = 24 * 60 * 60 * 1000;
    
    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio242299_PlaylistManager(){
        super("Radio242299_PlaylistManager");
    }
    
    /**
     * Max age 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String playlistname){
        Intent intent = new Intent(ACTION_LOAD,null,ctx,Radio242299_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, playlistname);
            intent.putExtra(EXTRA_MAX_AGE, 0L);
            return intent;
    }
    
    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL; nothing in this class resets it, so later LOAD and EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives any one service instance; it is replaced by a successful LOAD or
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Loads a playlist from the given file; returns null if it is stale,
    // cancelled or could not be read
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null){
            try{
                // The age is measured from the moment loading started. With maxAge 86,400,000 and
                // a timestamp two hours earlier, age is 7,200,000 and the playlist is accepted. A
                // future timestamp gives a negative age and counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancelled and failed loads return null without setting a status, so the status
                // stays LOADING; onHandleIntent then checks isCancelled itself.
                if (loader.isCancelled()){
                    
                    return playlist;
                } else {
                    if (loader.isFailed()) {
                        return playlist;
                    } else{
                        long age = now - loader.timestamp;
                        if (maxAge <= 0
                             || ( (age >= 0 && age <= maxAge) )
                             ){
                            // Loading playlist from file succeeded
                            playlist = loader.createPlaylist(this);
                            // FRESH is stored and AudioService notified before onHandleIntent
                            // replaces currentPlaylist and broadcasts PLAYLIST_LOADED.
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        } else{
                            // Playlist is too old and therefore discarded
                            setStatus(PlaylistStatus.STALE);
                            
                            return null;
                        }
                        
                    }
                }
            } catch (FileNotFoundException e){
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    
    
    
    
    /**
     * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when
     * nothing was ever written. A stored string that is not a constant name would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager", 0);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
            rc = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return rc;
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    
    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist or a null or empty filename stores ERROR_SAVING and broadcasts ERROR,
        // whose filename extra is omitted when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else{
            setStatus(PlaylistStatus.SAVING);
            
            // The playlist is wrapped in a loader so its save method can be reused. Storing the
            // wrapper in the field makes it visible to onDestroy, which leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null){
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // broadcast a PLAYLIST_SAVED event to let others know about this
                    Intent intent = new Intent();
                    // PLAYLIST_SAVED is sent only after save returns without throwing.
                    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
 
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field feeds sendError and onDestroy. commit writes synchronously, so getStatus sees the
     * new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager",0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
        
    }
    
    /**
     * The broadcast carries the current status field, so callers must call setStatus with the
     * error status first; every caller here does.
     */
    private void sendError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    
    
    @Override
    public void onCreate(){
        super.onCreate();
        
        // store a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy(){
        // A loader is not cancelled during a save, so an in-progress write is not interrupted; a
        // loading loader and any running or pending expander are cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending() ) ){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to MAX_AGE, 86,400,000 ms or 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,MAX_AGE);
                if (filename == null ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else{
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and wins over any result. The
                    // expander flag comes from an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else{
                        if (playlist != null) {
                            if (playlist != null) {
                                // broadcast a PLAYLIST_LOADED event
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
        }
                        } else{
                            // broadcast a PLAYLIST_NOT_LOADED event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader reported failure.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on a snapshot of the shared playlist; its id is captured so every
                // error broadcast below can name it.
                Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                }
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // A missing extra defaults to 0, which is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException; callers must supply all
                    // four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String customFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // enables saving, and savePlaylist then reports ERROR_SAVING.
                    final boolean save =  (!"".equals(customFilename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false));
                    // This checks for a cancel that arrived before expansion started, so no
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else{
                        if (playlist != null){
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null){
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.storageName = playlist.folder;
                                    // Metadata is copied from the current playlist, then the four
                                    // arrays are appended as tracks and the built result becomes
                                    // the candidate replacement.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }                       
                    }
                    // A cancel that arrives during the build wins over the built playlist, which
                    // is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                    } else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // broadcast a PLAYLIST_EXPANDED event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
        }
                        // Saving runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, customFilename);
                        }
                    } else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }
                } else{
                    // No current playlist, so the ERROR broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist overwrites
                // SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this action is ignored here
            }
        }
    }
    
    
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work. The intent is still passed to super, and onHandleIntent
     * ignores it. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
