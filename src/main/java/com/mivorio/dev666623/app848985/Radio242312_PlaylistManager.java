/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while CANCEL is caught in onStartCommand on the main thread so it can reach a job already
 * running. Each step records a status both in a volatile field and in shared preferences under the
 * key STATUS, so other components can query it through the static readStatus helpers without
 * binding. The loaded or expanded playlist is kept in a static field shared with the rest of the
 * package, and results go out as local broadcasts carrying the filename, playlist id or status
 * name. Cancellation works through the cancelRequested flag and the loader and expander fields,
 * which the main thread writes while the worker reads them.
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

public class Radio242312_PlaylistManager extends IntentService
{
	/**
	 * Shared without synchronisation; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Both fields are written on the worker thread and read or cancelled from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL action and never reset in this instance, so once set every later LOAD
	 * or EXPAND handled here reports cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Created in onCreate; every broadcast in this class depends on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirror of the persisted status; sendError and the not-loaded broadcast read it for their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String SHARED_NAME = "com.mivorio.dev666623.app848985.Radio242312.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.";


    public Radio242312_PlaylistManager() {
	        super("Radio242312_PlaylistManager");
	    }

	    /* package */ static Intent createLoadIntent(Context context, String value) {
	        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is;
	        // without the extra, onHandleIntent would fall back to one day.
	        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.LOAD", null,
	                context, Radio242312_PlaylistManager.class);
	        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", value);
	        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	        return intent;
	    }

	    /**
	     * Returns a playlist only when the loader neither failed nor was cancelled and the
	     * timestamp is fresh enough; otherwise returns null after setting STALE, NOT_FOUND or
	     * ERROR_LOADING, or, on a failed or cancelled loader, leaving the status at LOADING.
	     */
	    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
	        Playlist result = null;

	        loader = new Playlist.PlaylistLoader();
	        if (loader != null) {
	            try {
	                // The clock is read before loading, so the age is measured from when the
	                // request started.
	                long now = System.currentTimeMillis();
	                loader.load(this, filename);

	                if (!loader.isCancelled() && !loader.isFailed()) {
	                    // a non-positive max age accepts a playlist of any age
	                    long age = now - loader.timestamp;
	                    // With a max age of 86400000 and a timestamp two hours old, the age is
	                    // 7200000 and the playlist is accepted; a timestamp later than now gives a
	                    // negative age and counts as stale.
	                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
	                        result = loader.createPlaylist(this);
	                        setStatus(PlaylistStatus.FRESH);
	                        AudioService.onPlaylistLoaded(result);
	                    } else {
	                        setStatus(PlaylistStatus.STALE);
	                    }
	                }
	            } catch (FileNotFoundException ex) {
	                setStatus(PlaylistStatus.NOT_FOUND);
	            } catch (IOException ex) {
	                ex.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }

	        return result;
	    }

	    /**
	     * Reads the persisted value rather than the field, so it works from any context even when
	     * no service instance exists; a missing key yields UNKNOWN, and valueOf would throw
	     * IllegalArgumentException on a stored string that is not a constant name.
	     */
	    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	        PlaylistStatus result = PlaylistStatus.UNKNOWN;
	        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_NAME, 0);
	        if (settings != null) {
	            String stat = "STATUS";
	            if (settings.contains(stat)) {
	                result = PlaylistStatus.valueOf(settings.getString(stat, PlaylistStatus.UNKNOWN.name()));
	            }
	        }
	        return result;
	    }

	    public static String getActionPrefix() {
	        return ACTION_PREFIX;
	    }

	    static void setCurrentPlaylist(Playlist value) {
	        currentPlaylist = value;
	    }

	    /**
	     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
	     * plus an error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED.
	     */
	    private void savePlaylist(Playlist p, String filename) {
	        boolean saved = false;
	        if (p != null && filename != null && !"".equals(filename)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Reusing the loader field lets a CANCEL during the save mark this loader
	            // cancelled.
	            loader = new Playlist.PlaylistLoader(p);
	            if (loader != null) {
	                try {
	                    loader.save(this, filename);
	                    setStatus(PlaylistStatus.SAVED);
	                    saved = true;
	                    Intent intent = new Intent();
	                    intent.setAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                    intent.addCategory(Intent.CATEGORY_DEFAULT);
	                    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
	                    broadcastManager.sendBroadcast(intent);
	                } catch (IOException ex) {
	                    ex.printStackTrace();
	                }
	            }
	        }

	        if (!saved) {
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            sendError(filename, null);
	        }
	    }

	    /**
	     * The field is updated first, then the value is persisted with commit, which writes
	     * synchronously, so a readStatus call after this returns sees the new value.
	     */
	    private void setStatus(PlaylistStatus st) {
	        status = st;
	        SharedPreferences settings = getSharedPreferences(SHARED_NAME, 0);
	        if (settings != null) {
	            SharedPreferences.Editor editor = settings.edit();
	            if (editor != null) {
	                String stat = "STATUS";
	                editor.putString(stat, st.name());
	                editor.commit();
	            }
	        }
	    }

	    /**
	     * The STATUS extra comes from the current status field, so callers set the status before
	     * calling this.
	     */
	    private void sendError(String filename, String srcPlaylistId) {
	        Intent intent = new Intent();
	        intent.setAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.ERROR");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", status.name());
	        if (filename != null) {
	            intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
	        }
	        if (srcPlaylistId != null) {
	            intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", srcPlaylistId);
	        }
	        broadcastManager.sendBroadcast(intent);
	    }

	    static Playlist getCurrentPlaylist() {
	        return currentPlaylist;
	    }

	    /**
	     * These helpers read the persisted status, so they reflect the last step recorded by any
	     * instance, not only this one.
	     */
	    static boolean isExpanding(ContextWrapper contextWrapper) {
	        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	    }

	    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	        PlaylistStatus st = readStatus(contextWrapper);
	        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	    }

	    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	        PlaylistStatus st = readStatus(contextWrapper);
	        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	    }

	    @Override
	    public void onCreate() {
	        super.onCreate();
	        // Must be ready before any intent is handled, since every result goes out through it.
	        broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() {
	        // a running save is left to finish
	        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        // A running or pending expander is cancelled so the expand path, once its build
	        // returns, reports CANCELLED_EXPANDING.
	        if (expander != null && (expander.isRunning() || expander.isPending())) {
	            expander.cancel();
	        }
	        super.onDestroy();
	    }

	    @Override
	    protected void onHandleIntent(Intent intent) {
	        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and
	        // SAVE never overlap within this service.
	        if (intent != null) {
	            final String action = intent.getAction();
	            if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.LOAD".equals(action)) {
	                // LOADING is recorded before the filename is checked, so an empty or missing
	                // filename moves it straight to ERROR_LOADING.
	                setStatus(PlaylistStatus.LOADING);
	                String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
	                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	                if (filename != null && !"".equals(filename)) {
	                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
	                    // Cancellation wins over a result: even a playlist that loaded fine is
	                    // dropped and reported as CANCELLED_LOADING if a cancel was seen.
	                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                        sendError(filename, null);
	                    } else if (playlist != null) {
	                        if (playlist != null) {
	                            Intent broadcast = new Intent();
	                            broadcast.setAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The static playlist is replaced before the broadcast goes out,
	                            // so receivers calling getCurrentPlaylist see the new one.
	                            currentPlaylist = playlist;
	                            broadcast.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
	                            broadcast.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                            broadcastManager.sendBroadcast(broadcast);
	                        }
	                    }
	                    else {
	                        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed loader that
	                        // left the status at LOADING; the status name travels in the broadcast
	                        // so receivers can tell these apart.
	                        Intent broadcast = new Intent();
	                        broadcast.setAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        broadcast.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", status.name());
	                        broadcast.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                }
	                else {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                    sendError(filename, null);
	                }
	            }
	            else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.EXPAND".equals(action)) {
	                setStatus(PlaylistStatus.EXPANDING);
	                Playlist playlist = currentPlaylist;
	                if (playlist != null) {
	                    String srcPlaylistId = playlist.id;
	                    Playlist expandedPlaylist = null;
	                    // These extras are resource ids of string arrays passed to the expander; a
	                    // missing extra leaves 0, which getStringArray rejects with
	                    // Resources.NotFoundException.
	                    int filesResId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", 0);
	                    int titlesResId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", 0);
	                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                    String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME");
	                    // A null filename passes this test, since it is not equal to the empty
	                    // string, and is then refused by savePlaylist as ERROR_SAVING.
	                    boolean saveAfterExpanding = !"".equals(filename)
	                            && intent.getBooleanExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                    if (cancelRequested) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        sendError(null, playlist.id);
	                        return;
	                    } else if (playlist != null) {
	                        Resources resources = getResources();
	                        if (resources != null) {
	                            // The expander is seeded with the source playlist's id, title and
	                            // metadata so the built playlist carries them over.
	                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                            if (expander != null) {
	                                String[] filesList = resources.getStringArray(filesResId);
	                                String[] titlesList = resources.getStringArray(titlesResId);
	                                String[] descriptionsList = resources.getStringArray(descriptionsResId);
	                                String[] trackTypesList = resources.getStringArray(trackTypesResId);
	                                expander.description = playlist.description;
	                                expander.imageUrl = playlist.imageUrl;
	                                expander.author = playlist.author;
	                                expander.link = playlist.link;
	                                expander.storageName = playlist.folder;
	                                expandedPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
	                            }
	                        }
	                    }
	                    // A cancel that arrived while tracks were being added is checked before
	                    // the result is used, so a built playlist is discarded if the expander was
	                    // cancelled.
	                    if (expander != null && expander.isCancelled()) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        sendError(null, srcPlaylistId);
	                    }
	                    else if (expandedPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        AudioService.onPlaylistExpanded(playlist);
	                        if (expandedPlaylist != null) {
	                            Intent broadcast = new Intent();
	                            broadcast.setAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // As in LOAD, the static playlist is replaced before broadcasting
	                            // so receivers read the expanded one.
	                            currentPlaylist = expandedPlaylist;
	                            broadcast.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                            broadcastManager.sendBroadcast(broadcast);
	                        }
	                        // The save runs on the same worker thread, before any intent queued
	                        // behind this one.
	                        if (saveAfterExpanding) {
	                            savePlaylist(expandedPlaylist, filename);
	                        }
	                    }
	                    else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        sendError(null, srcPlaylistId);
	                    }
	                } else {
	                    // With no current playlist there is neither a filename nor a playlist id
	                    // to report.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    sendError(null, null);
	                }
	            }
	            else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.SAVE".equals(action)) {
	                // SAVE stores whichever playlist is current at this moment; a null one ends as
	                // ERROR_SAVING inside savePlaylist.
	                setStatus(PlaylistStatus.SAVING);
	                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME"));
	            }
	            else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.CANCEL".equals(action)) {
	                // cancelling is handled in onStartCommand
	            }
	        }
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if (intent != null) {
	            String action = intent.getAction();
	            if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.CANCEL".equals(action)) {
	                // The flag stays set, so a job that has not yet reached its check will also
	                // report cancelled.
	                cancelRequested = true;
	                if (loader != null) {
	                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                }
	                if (expander != null) {
	                    expander.cancel();
	                }
	                stopSelf();
	            }
	        }
	        // The CANCEL intent is still handed to super and queued, where onHandleIntent does
	        // nothing with it.
	        return super.onStartCommand(intent, flags, startId);
	    }

}
