/*
 * An IntentService that loads, expands and saves a playlist on its background worker thread, with
 * the work chosen by each Intent's action. Status is kept in a volatile field and also written to
 * private SharedPreferences under "STATUS", so the static helpers can query it through any
 * ContextWrapper. Outcomes go out as local broadcasts, and a loaded or expanded playlist is stored
 * in a static field that callers reach through getCurrentPlaylist and setCurrentPlaylist. EXPAND
 * and SAVE act on that static playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * handled in onStartCommand on the main thread, which flags the loader and expander that the
 * worker is using.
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

public class Radio242320_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with other components. It is
   * replaced only after a successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by onStartCommand and read by the worker in onHandleIntent; volatile
   * makes the change visible across threads.
   */
  private volatile boolean cancelled;

  /**
   * Holds the loader and expander currently in use, so CANCEL and onDestroy can reach them from
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;

  public Radio242320_PlaylistManager( )
  {
    // IntentService uses this name for its worker thread.
    super( Radio242320_PlaylistManager.class.getSimpleName( ) );
  }

  static Intent createLoadIntent( final Context context, final String filename )
  {
    final Intent serviceIntent =
        new Intent( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.LOAD",
            null,
            context,
            Radio242320_PlaylistManager.class );

    serviceIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename );
    // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted. The
    // one-day default in onHandleIntent applies only when this extra is absent.
    serviceIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    return serviceIntent;
  }

  // NOTE: called by onHandleIntent, which runs in the background
  private Playlist loadPlaylist( final String filename,
      final long maxAgeMillisecs )
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistLoader( );

    if( this.playlistFile != null )
    {
      try
      {
        // The time is taken before loading, so the age is measured against the start of the load.
        final long now = System.currentTimeMillis( );
        // throws FileNotFoundException if the file is missing
        this.playlistFile.load( this, filename );

        if( !this.playlistFile.isCancelled( ) && !this.playlistFile.isFailed( ) )
        {
          // check if playlist file is too old
          final long age = now - this.playlistFile.timestamp;

          // With a max age of 86400000 and a timestamp 1000 ms before now, the age is 1000 and the
          // playlist is FRESH. A timestamp in the future gives a negative age, which counts as
          // STALE unless the max age is 0 or less.
          if( maxAgeMillisecs <= 0 || ( age >= 0 && age <= maxAgeMillisecs ) )
          {
            playlist = this.playlistFile.createPlaylist( this );
            setStatus( PlaylistStatus.FRESH );

            // AudioService is notified here, before onHandleIntent checks for cancellation and
            // broadcasts.
            AudioService.onPlaylistLoaded( playlist );
          }
          else
          {
            setStatus( PlaylistStatus.STALE );
          }
        }
      }
      catch( final FileNotFoundException ex )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( final IOException ex )
      {
        // output for debugging
        ex.printStackTrace( );
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }

    // Null on a stale, failed or cancelled load, or on an exception. If the loader fails without
    // throwing, the status stays at the LOADING value that onHandleIntent set.
    return playlist;
  }

  static PlaylistStatus readStatus( final ContextWrapper ctx )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs =
        ctx.getSharedPreferences( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager", MODE_PRIVATE );

    if( prefs != null )
    {
      if( prefs.contains( "STATUS" ) )
      {
        // setStatus stores enum names, so valueOf gets back the constant. A string that is not a
        // constant name would make valueOf throw.
        status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name( ) ) );
      }
    }

    return status;
  }

  public static String getActionPrefix( )
  {
    // Every action and broadcast string in this class begins with this prefix.
    return "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.";
  }

  static void setCurrentPlaylist( final Playlist playlist )
  {
    Radio242320_PlaylistManager.currentPlaylist = playlist;
  }

  // NOTE: called by onHandleIntent, which runs in the background
  private void savePlaylist( final Playlist playlist, final String filename )
  {
    // check for valid playlist and filename
    if( playlist != null && filename != null && !"".equals( filename ) )
    {
      // Status is set again here, because the EXPAND path arrives in the EXPANDED state. While the
      // status is SAVING, onDestroy leaves the loader running so the write can finish.
      setStatus( PlaylistStatus.SAVING );
      this.playlistFile = new Playlist.PlaylistLoader( playlist );

      if( this.playlistFile != null )
      {
        try
        {
          this.playlistFile.save( this, filename );
          setStatus( PlaylistStatus.SAVED );

          // signal to subscribers that the playlist was saved
          final Intent playlistSavedIntent = new Intent( );
          playlistSavedIntent.setAction( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_SAVED" );
          playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
          playlistSavedIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename );
          broadcastManager.sendBroadcast( playlistSavedIntent );
          // The return skips the shared error path below, which is reached for a null playlist, a
          // null or empty filename, or an IOException.
          return;
        }
        catch( final IOException ex )
        {
          // output for debugging
          ex.printStackTrace( );
        }
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );
    // With a null filename, the error broadcast simply leaves out the FILENAME extra.
    broadcastError( filename, null );
  }

  private void setStatus( final PlaylistStatus status )
  {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager", MODE_PRIVATE );

    if( prefs != null )
    {
      final SharedPreferences.Editor editor = prefs.edit( );

      if( editor != null )
      {
        editor.putString( "STATUS", status.name( ) );
        // commit writes synchronously, so a readStatus that follows sees the new value. Blocking
        // is acceptable because callers run on the worker thread.
        editor.commit( );
      }
    }
  }

  private void broadcastError( final String filename, final String playlistId )
  {
    // send error message to broadcast subscribers
    final Intent errorIntent = new Intent( );
    errorIntent.setAction( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.ERROR" );
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // The STATUS extra is read from the field, so callers must call setStatus before
    // broadcastError.
    errorIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", this.status.name( ) );

    if( filename != null )
    {
      errorIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename );
    }

    if( playlistId != null )
    {
      errorIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    }

    broadcastManager.sendBroadcast( errorIntent );
  }

  static Playlist getCurrentPlaylist( )
  {
    return currentPlaylist;
  }

  static boolean isExpanding( final ContextWrapper ctx )
  {
    // These helpers read the persisted status rather than the field, so they work without a
    // reference to a running service.
    return readStatus( ctx ) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding( final ContextWrapper ctx )
  {
    final PlaylistStatus status = readStatus( ctx );
    return ( status == PlaylistStatus.LOADING )
        || ( status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding( final ContextWrapper ctx )
  {
    final PlaylistStatus status = readStatus( ctx );
    return ( status == PlaylistStatus.SAVING )
        || ( status == PlaylistStatus.EXPANDING );
  }

  @Override
  public void onCreate( )
  {
    super.onCreate( );
    // IntentService calls onCreate before dispatching any intent, so the manager exists before
    // onHandleIntent uses it.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy( )
  {
    // A save in progress is left alone so the file is not cut off partway. The expander is
    // cancelled in every case.
    if( this.status != PlaylistStatus.SAVING )
    {
      if( this.playlistFile != null && ( this.playlistFile.isRunning() || this.playlistFile.isPending() ) )
      {
        // still busy; force the load/save routine to stop
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if( this.expander != null && ( this.expander.isPending( ) || this.expander.isRunning( ) ) )
    {
      this.expander.cancel( );
    }

    super.onDestroy( );
  }

  @Override
  protected void onHandleIntent( final Intent intent )
  {
    if( intent != null )
    {
      final String action = intent.getAction( );

      if( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.LOAD".equals( action ) )
      {
        this.setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME" );
        // When the extra is absent the default is one day (86400000 ms); createLoadIntent sets 0,
        // which turns the check off.
        final long maxAge =
            intent.getLongExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L );

        if( filename != null && !"".equals( filename ) )
        {
          final Playlist playlist = loadPlaylist( filename, maxAge );

          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist was produced.
          if( this.cancelled
              || ( this.playlistFile != null && this.playlistFile.isCancelled( ) )
              || ( this.expander != null && this.expander.isCancelled( ) ) )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
          else if( playlist != null )
          {
            if( playlist != null )
            {
              // signal to subscribers that the playlist was successfully loaded
              final Intent playlistLoadedIntent = new Intent( );
              playlistLoadedIntent.setAction( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_LOADED" );
              playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The static field is set before sending, so receivers that call getCurrentPlaylist
              // get the new playlist.
              Radio242320_PlaylistManager.currentPlaylist = playlist;
              playlistLoadedIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename );
              playlistLoadedIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id );
              broadcastManager.sendBroadcast( playlistLoadedIntent );
            }
          }
          else
          {
            // signal to subscribers that the playlist was NOT loaded
            final Intent playlistLoadedIntent = new Intent( );
            playlistLoadedIntent.setAction( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // STATUS carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
            // loader reported failure without throwing.
            playlistLoadedIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS", this.status.name( ) );
            playlistLoadedIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", filename );
            broadcastManager.sendBroadcast( playlistLoadedIntent );
          }
        }
        else
        {
          // Reached when the FILENAME extra is missing or empty.
          this.setStatus( PlaylistStatus.ERROR_LOADING );
          this.broadcastError( filename, null );
        }
      }
      else if( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.EXPAND".equals( action ) )
      {
        this.setStatus( PlaylistStatus.EXPANDING );
        // make sure global playlist is still present
        final Playlist playlist = Radio242320_PlaylistManager.currentPlaylist;

        if( playlist != null )
        {
          // The id is kept so error broadcasts can name the playlist even when no result is built.
          final String playlistId = playlist.id;
          Playlist result = null;

          // read the resource ids from the intent
          final int filesId =
              intent.getIntExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", 0 );
          final int titlesId =
              intent.getIntExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", 0 );
          final int descriptionsId =
              intent.getIntExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          final int trackTypesId =
              intent.getIntExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          final String filename =
              intent.getStringExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME" );
          // A missing filename is null, and "".equals(null) is false, so save can still be true.
          // savePlaylist then rejects the null name and reports ERROR_SAVING.
          final boolean save =
              !"".equals( filename )
                  && intent.getBooleanExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false );

          // This flag is checked only before expanding. A cancel that arrives during expansion is
          // detected through expander.isCancelled further on.
          if( this.cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlist.id );
            return;
          }
          else if( playlist != null )
          {
            // access resources for expansion
            final Resources res = getResources( );

            if( res != null )
            {
              this.expander =
                  new Playlist.PlaylistExpander( playlist.id, playlist.title );

              if( this.expander != null )
              {
                // expand playlist
                final String files[] = res.getStringArray( filesId );
                final String titles[] = res.getStringArray( titlesId );
                final String descriptions[] =
                    res.getStringArray( descriptionsId );
                final String trackTypes[] = res.getStringArray( trackTypesId );
                this.expander.description = playlist.description;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.author = playlist.author;
                this.expander.link = playlist.link;
                this.expander.storageName = playlist.folder;
                result =
                    this.expander.addTracks( files,
                        titles,
                        descriptions,
                        trackTypes ).build( );
              }
            }
          }

          // Cancellation is checked before the result, so a cancelled expansion reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if( this.expander != null && this.expander.isCancelled( ) )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          }
          else if( result != null )
          {
            setStatus( PlaylistStatus.EXPANDED );

            AudioService.onPlaylistExpanded( playlist );

            // signal to subscribers that the playlist was successfully expanded
            if( result != null )
            {
              final Intent playlistExpandedIntent = new Intent( );
              playlistExpandedIntent.setAction( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The expanded result replaces the static playlist before the broadcast, so
              // receivers read the expanded version.
              Radio242320_PlaylistManager.currentPlaylist = result;
              playlistExpandedIntent.putExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.PLAYLIST_ID",
                  result.id );
              broadcastManager.sendBroadcast( playlistExpandedIntent );
            }

            // Saving happens after the EXPANDED broadcast, so subscribers get PLAYLIST_EXPANDED
            // first and then PLAYLIST_SAVED or an error.
            if( save )
            {
              // save playlist
              savePlaylist( result, filename );
            }
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
        else
        {
          // No current playlist to expand, so the error carries neither a filename nor a playlist
          // id.
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
      }
      else if( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.SAVE".equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        // Saves whatever playlist the static field holds; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist( Radio242320_PlaylistManager.currentPlaylist,
            intent.getStringExtra( "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME" ) );
      }
      else if( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.CANCEL".equals( action ) )
      {
        // nothing to do here; cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand( final Intent intent,
                             final int flags,
                             final int startId )
  {
    if( intent != null )
    {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker may still be busy with an earlier intent.
      if( "com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.CANCEL".equals( intent.getAction( ) ) )
      {
        this.cancelled = true;

        if( this.playlistFile != null )
        {
          // force load/save routine to bomb out at next available opportunity
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( this.expander != null )
        {
          this.expander.cancel( );
        }

        // Stopping the service calls onDestroy, which cancels any pending or running expander
        // again.
        stopSelf( );
      }
    }

    // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
    return super.onStartCommand( intent, flags, startId );
  }
}
