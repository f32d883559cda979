/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static getStatus helpers can read
 * progress from any other context. The static currentPlaylist is shared state: a successful load
 * or expand replaces it, while save and expand read it. A cancel request is handled in
 * onStartCommand on the main thread. It sets a flag and marks the running loader or expander
 * cancelled, and onHandleIntent checks these after its work finishes.
 */
package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio242288_PlaylistManager extends IntentService
{
        /**
         * Actions, broadcasts and the preferences file name build on this prefix, but EXTRA_PREFIX
         * does not, so senders must use the EXTRA_ constants rather than build keys from this
         * prefix.
         */
        public static final String PACKAGE_PREFIX = "com.mivorio.dev666623.app848985.Radio242288.";
	public static String getPackagePrefix() { return PACKAGE_PREFIX + "PlaylistManager."; }
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.action.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev666623.app848985.PlaylistManager.extra.";
	/**
	 * 86,400,000 ms is 24 hours, the age limit used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static, so it outlives each service instance within the process; loads and expands set it,
	 * and save and expand read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the not-loaded broadcast report this in-memory copy of the status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public Radio242288_PlaylistManager() { super("Radio242288_PlaylistManager"); }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file that reads without error
	 * is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio242288_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

  /**
   * Returns null when the load is cancelled, fails, is too old or throws. A cancelled or failed
   * load sets no status, so the status stays LOADING. Example: with maxAge 86,400,000 and a file
   * timestamp 25 hours old, age is 90,000,000, so the status becomes STALE and the result is null.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge)
    {
      Playlist result = null;

      loader = new Playlist.PlaylistLoader();

      if (loader != null)
        {
          try
            {
              // The time is read before the load, so the age is measured from when loading
              // started.
              final long now = System.currentTimeMillis();

              loader.load(this, filename);

              if (!loader.isCancelled() && !loader.isFailed())
                {
                  final long age = now - loader.timestamp;

                  // A negative age, meaning a timestamp later than now, counts as stale unless
                  // maxAge is 0 or less.
                  if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                      result = loader.createPlaylist(this);

                      setStatus(PlaylistStatus.FRESH);

                      // AudioService is told about the playlist here, before onHandleIntent checks
                      // for cancellation, so it is notified even when the loaded broadcast is
                      // later skipped.
                      AudioService.onPlaylistLoaded(result);
                    }
                  else
                    setStatus(PlaylistStatus.STALE);
                }
            }
          catch (final FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
          catch (final IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

      return result;
    }

  /**
   * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
      {
	setStatus(PlaylistStatus.SAVING);

	loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
          {
            try
              {
                loader.save(this, filename);

		setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

		return;
              }
            catch (final IOException e) { e.printStackTrace(); }
          }
        else
          return;
      }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


	/* Status */

	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is set first so that a following broadcastError reports this status. commit()
		// writes synchronously, so getStatus sees the new value once this returns.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell which step
	 * failed. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

  static void setCurrentPlaylist(final Playlist playlist)
  { currentPlaylist = playlist; }

  static Playlist getCurrentPlaylist()
  { return currentPlaylist; }


	/* Service Overrides */

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
	  // A loader is left running while a save is in progress so the file write can finish.
	  // Otherwise a running or pending loader is marked cancelled.
	  if (status != PlaylistStatus.SAVING && loader != null)
	    if (loader.isRunning() || loader.isPending())
	      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	  if (expander != null && (expander.isRunning() || expander.isPending()))
	    expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If the extra is absent, the 24-hour default applies.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if (filename != null && !"".equals(filename))
				  {
            playlist = loadPlaylist(filename, maxAge);

            // Any cancellation, whether by flag, loader or expander, wins over the result. A
            // playlist that loaded fully is then dropped with CANCELLED_LOADING.
            if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) )
              {
                if (playlist != null)
                  {
                    if (playlist != null)
                      {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only after the cancellation check has
                        // passed.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                      }
                  }
                else
                  {
                    // EXTRA_STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING, or still LOADING after a failed load.
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                  }
              }
            else
              {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
              }
				  }
				else
				  {
            // A missing or empty filename is treated as a load error without reading anything.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
				  }
			} // ACTION_LOAD
      else if ((ACTION_PREFIX + "EXPAND").equals(action))
				{
				  // Expanding rebuilds currentPlaylist with tracks read from four resource string
				  // arrays, and needs a current playlist to start from.
				  Playlist oldPlaylist = currentPlaylist, newPlaylist = null;
				  String filename = null;
					boolean saveAfterExpanding = false;

					setStatus(PlaylistStatus.EXPANDING);

					if (oldPlaylist != null)
					  {
					    final String oldPlaylistId = oldPlaylist.id;
              final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
              final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
              final int descrResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
              final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
              final String oldFilename = intent.getStringExtra(EXTRA_FILENAME);

              // A cancel that arrived before this intent ran stops here, before any resources are
              // read.
              if (cancelled)
                {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
                }
              else if (oldPlaylist != null)
                {
                  Resources res = getResources();

                  if (res != null)
                    {
                      // The expander takes the old id, title and metadata, so the new playlist
                      // keeps its identity. The tracks come from the four arrays taken in
                      // parallel.
                      expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                      if (expander != null)
                        {
                          final String[] files = res.getStringArray(filesResId);
                          final String[] titles = res.getStringArray(titlesResId);
                          final String[] descriptions = res.getStringArray(descrResId);
                          final String[] trackTypes = res.getStringArray(trackTypesResId);

                          expander.description = oldPlaylist.description;
                          expander.imageUrl = oldPlaylist.imageUrl;
                          expander.author = oldPlaylist.author;
                          expander.link = oldPlaylist.link;
                          expander.storageName = oldPlaylist.folder;

                          newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                  // A null filename passes this test because "".equals(null) is false.
                  // savePlaylist then rejects it and reports ERROR_SAVING.
                  if (!"".equals(oldFilename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false))
                  {
                    filename = oldFilename;
                    saveAfterExpanding = true;
                  }
                }

                if (expander != null && expander.isCancelled())
                  {
                    // Canceled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                  }
                else
                  {
                    if (newPlaylist != null)
                      {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null)
                          {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                          }

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                          savePlaylist(newPlaylist, filename);
                      }
                    else
                      {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                      }
                  }
					  }
					else
            {
              // With no current playlist, nothing can be expanded, and the error broadcast carries
              // neither filename nor id.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
            }

				} // ACTION_EXPAND
      else if ((ACTION_PREFIX + "SAVE").equals(action))
          {
            // SAVE always writes currentPlaylist. savePlaylist sets SAVING again itself.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

          } // ACTION_SAVE
	    else if ((ACTION_PREFIX + "CANCEL").equals(action))
	      {
	      } // ACTION_CANCEL
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach work already running in onHandleIntent. The flag is never cleared here, so later
		// loads or expands queued in this instance end as cancelled.
		if (intent != null && (ACTION_PREFIX + "CANCEL").equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
			  expander.cancel();

			stopSelf();
		}

		// super queues the intent, so CANCEL also reaches onHandleIntent, where that branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
