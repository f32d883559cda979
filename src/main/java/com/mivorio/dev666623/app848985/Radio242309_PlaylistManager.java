/*
 * A background IntentService that loads, expands and saves one playlist, which it keeps in a
 * static field shared across the package, and reports each outcome through local broadcasts. LOAD,
 * EXPAND and SAVE intents run one at a time on the worker thread in onHandleIntent. CANCEL is
 * acted on at once in onStartCommand, where it sets volatile flags that the running work checks.
 * Each stage is recorded by setStatus, both in the instance field and in private
 * SharedPreferences, so the static readStatus helpers can query progress with only a
 * ContextWrapper. EXPAND and SAVE work on whatever sharedPlaylist holds, so a load or
 * setSharedPlaylist must come first.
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

public class Radio242309_PlaylistManager extends IntentService {

    /**
     * The same prefix also starts every outgoing broadcast action (broadcast.PLAYLIST_LOADED,
     * broadcast.ERROR and so on), so receivers can build their filters from getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev666623.app848985.Radio242309.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.";
    /**
     * Names the preferences file that holds only the "STATUS" key, which setStatus writes and
     * readStatus reads.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev666623.app848985.Radio242309.PlaylistManager";

    /**
     * This is the only extra key visible outside the class, so receivers can read the filename
     * from the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Set when a load or expand succeeds, or through setSharedPlaylist. EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio242309_PlaylistManager() {
        super("Radio242309_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Radio242309_PlaylistManager.sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status, so a LOADING value written by an instance that has since been
     * destroyed still counts as loading here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS"))
                r = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return r;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. It only builds the intent, and nothing runs
        // until the service is started with it.
        Intent r = new Intent(ACTION_LOAD, null, context, Radio242309_PlaylistManager.class);
        r.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        r.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return r;
    }

    /**
     * Returns null whenever loading stops, fails, is stale or throws. The status then tells which
     * case happened, except that on cancel or failure it keeps LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist r = null;

        // The loader is stored in the field before load() runs so that onStartCommand or onDestroy
        // can mark it CANCELLED while it is working.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
            try {
                // The current time is taken before loading, so age is measured from when the load
                // began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // loading was stopped; the status is left as it is
                } else {
                    // Build playlist
                    long playlistAge = now - playlistLoader.timestamp;

                    // Example: with the default max age of 86,400,000 ms and a timestamp 25 hours
                    // old, playlistAge is 90,000,000, which is over the limit, so the result is
                    // STALE and null. A future timestamp gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        r = playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in sharedPlaylist.
                        AudioService.onPlaylistLoaded(r);
                    }
                }
            } catch (FileNotFoundException onfe) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return r;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path relies on this manager, so all sending depends on onCreate having
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running load or save is cancelled, unless the service is saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra is
            // absent. Intents from createLoadIntent always carry 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // The status goes from LOADING straight to ERROR_LOADING, and both values are
            // committed.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);


                // Cancellation wins over the result, so a loaded playlist is dropped and never
                // shared. The expander check can refer to one left over from an earlier EXPAND on
                // this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // NOT_LOADED carries the status left by loadPlaylist (STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING) so receivers can tell why it failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // sharedPlaylist is assigned before sending, so receivers that call
                    // getSharedPlaylist() see the new playlist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // The intent never names the playlist to expand. Expansion always works on the current
            // sharedPlaylist.
            Playlist playlist = sharedPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlist.id;

                // All four array resource ids must be supplied. A missing extra gives 0, which is
                // not a valid resource id, so getStringArray would throw
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not equal to "", so with the flag set a save is still
                // attempted, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                // A cancel seen here returns early and skips the status checks that come after the
                // build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        // The expander is published in the field before it does any work so that
                        // CANCEL can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy the parts of the old playlist that we wish to keep
                            Playlist.PlaylistExpander expander = playlistExpander;

                            // Only these metadata fields carry over to the expanded playlist. The
                            // old folder becomes the expander's storageName.
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.storageName = playlist.folder;


                            // Expand the audio items
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This check runs after build(), so a cancel during the build throws away its
                // result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // The status becomes EXPANDED, and AudioService is notified, before
                    // sharedPlaylist is replaced and the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs in the same handler call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanded)
                        savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist creates its loader, so onDestroy already sees
            // SAVING and leaves that loader running.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        } else {
            // status unchanged, leave as-is
        }
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is written through a PlaylistLoader wrapped around it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any loader left from an earlier LOAD, so a later CANCEL or onDestroy
            // acts on this saver instead.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The broadcast always includes the current status, so every caller sets the status first. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes to disk before it returns, so a readStatus call made right afterwards sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // persist the status so that readStatus() can report it
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();

            if (se != null) {
                se.putString("STATUS", status.name());
                se.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is handled on the main thread, because onHandleIntent runs queued intents one
            // after another and would only reach a cancel after the running work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf() makes onDestroy run, which marks any loader or expander that is still
                // running as cancelled again.
                stopSelf();
            }
        }


        // The CANCEL intent is still queued by the superclass, and when it reaches onHandleIntent
        // nothing is done with it.
        return super.onStartCommand(intent, flags, startId);    // Call onHandleIntent for each queued intent to be processed
    }
}
