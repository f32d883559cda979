/*
 * Runs a radio playlist screen that binds to an audio playback service and a cache service and
 * mirrors their state in a track list, play, pause and stop buttons, a title line and an
 * elapsed-time label. onStart binds both services and registers three local broadcast receivers;
 * onStop undoes each step and saves the playlist. The playlist is built from resources or loaded
 * and expanded by Radio242291_PlaylistManager, whose result broadcasts replace the shared playlist
 * field and hand it to the service. Context menu items drive track info dialogs, setting a track
 * as a system sound through a permission chain, sharing, and cache downloads.
 */
package com.mivorio.dev666623.app848985;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and serves as both the item-click
 * and the context-menu listener handed to each PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio242291 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by all instances; here it only answers isParentReachable, with the "material" argument.
   */
  private static MivorioActivity.ActivityHelper libraryHelper = new ActivityHelper();
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it under "StatusText" and onCreate can restore it; the receivers
   * compare it with the no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * Set only when the bind completes in onServiceConnected and cleared in onDestroy; binding is
   * asynchronous, so almost every method checks it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * The bound and binding flags together let onStop unbind even when the connection callback has
   * not arrived yet, and stop onStart from binding twice while a bind is still pending.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop; its onPostExecute
   * redraws the list only when it reports a change.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, read from its ScrollView in onSaveInstanceState and
   * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new
   * track.
   */
  int trackInfoScrollY;
  /**
   * These trackInfo strings are written by fillTrackInfo or restored from the saved bundle and are
   * read by onPrepareDialog, which hides the heading, rule and text of any field that is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched while progress dialog 3 is up; saved as
   * "GettingTrackInfo" so a recreated activity restarts the lookup, and cleared once info is shown
   * or the dialog is cancelled.
   */
  AudioItem pendingTrack;
  /**
   * The running metadata lookup started in onPrepareDialog; the progress dialog's cancel listener
   * and onDestroy cancel it with interruption.
   */
  MetadataTask trackInfoTask;
  /**
   * A live stream whose uri equals this value skips the network lookup in onPrepareDialog and
   * shows empty stream info; it is persisted under the key "LastBad7Html".
   */
  volatile String lastBadUrl;
  /**
   * True when Playlist.needsExpansion reports that the resource track list must be expanded; it
   * decides whether onCreate loads through the playlist manager, whether onRestart reloads, and
   * whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh launch that did not come from a notification;
   * refreshPlaylistView or the service connection consumes it at most once and then clears it.
   */
  private boolean autoPlayPending;
  private boolean leaving;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Holds the refresh item only while needRefreshAction is true; showRefreshAction and
   * hideRefreshAction expand and collapse its action view to show background playlist work.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the options menu existed, so
   * onCreateOptionsMenu can replay it; also saved across recreation.
   */
  private boolean progressPending;
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is showing; both its OK button and its cancel path set it
   * back to false.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHelper cacheHelper;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means the app label resource has not been resolved yet; onCreate resolves it once, and the
   * share paths use it to name the app.
   */
  int appLabelId = -1;
  /**
   * The pending ringtone type (1 ringtone, 2 notification, 3 alarm) and track index carry a
   * set-as-sound request across permission dialogs and the system settings screen; -1 in either
   * means no request, and every exit path resets both.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both colour fields are overwritten by applyToolbarColor, which runs at the end of onCreate and
   * again when the toolbar swatch arrives.
   */
  private int colorValue = -536870913;
  private int themedColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on every blinker tick so the elapsed-time label alternates between visible and
   * invisible.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created while the activity is constructed, so it posts to the main looper; metadata callbacks
   * use it to run dialog changes on that thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index requested through the launching intent's "AutoPlayTrack" extra, -1 for none; when
   * set it wins over autoPlayPending and is cleared after one use.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the audio service once the bind made in onStart or playTrack completes, then
   * reconciles the two playlists and performs any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and its service reference is dereferenced with get(),
      // which may return null; later steps check audioService for that reason.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      isSeekBarHidden();
      updatePlaybackUi();
      // Reattaching while the service is paused on this list restarts the elapsed-time blink that
      // the paused state shows.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // When the service already holds a matching list, the activity adopts the service's own
          // object so both sides see the same current index and player state.
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isAutoPlayEnabled());
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no list or an empty one receives the activity's playlist instead.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();
        // Auto-play only starts when the service is stopped, or paused on a different list; &&
        // binds tighter than ||, so a paused service on this same list is left alone. For example,
        // autoPlayTrack 2 with a stopped service calls playTrack(2).
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          // Returning here keeps autoPlayPending from also starting track 0 after a specific track
          // was requested.
          return;
        }
        if (autoPlayPending)
        {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Receives the cache service, points it at its cache files and starts a CacheSyncTask to
   * reconcile cached entries with the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.prefetchCache("Radio242291_cache.dat");
      isAutoPlayEnabled();
      // A new task is made on each connection because an AsyncTask can only be executed once; its
      // activity field must be set before execute since doInBackground reads it straight away.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio242291.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // Losing the cache service also drops the cache helper.
      cacheHelper = null;
      isAutoPlayEnabled();
    }
  };
  // Makes the elapsed time blink while playback is paused
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label can still be missing while the layout has not been looked up yet; the tick then
      // does nothing and does not flip the blink state.
      if (timeCurrentView != null)
      {
        // INVISIBLE keeps the view's space so the layout does not shift while
        // blinking.
        if (titleBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Refreshes the elapsed time from the service and reposts itself every 1000 ms while the service
   * is playing, so the ticks stop by themselves once playback pauses or stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the label shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // With no seek bar the time label carries the repost instead, so updates continue in this
        // radio layout.
        isSeekBarHidden();
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(formatTime(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" with the URI after a space. For example, title "Song",
   * artist "Band" and year "1999" give "Song (Band, 1999)" followed by the URI. Missing parts are
   * left out along with their commas. With no title only the URI is used. A non-empty result is
   * wrapped in the listening_to string; an empty one gives "".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            // Year alone gives "Song (1999)".
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            // Album without artist gives "Song (Live, 1999)", the album opening the bracket with
            // no leading comma.
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The URI is added only for items whose URI can be shared; the title is non-empty on this
        // branch, so a space always separates the two.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // With no title, the URI alone is used, without the shareable check.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // For example, text "Song (Band)" is passed as the argument of the listening_to string
    // resource.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Stores the request, then makes sure external storage may be written before setting the sound.
   * Missing permission either shows a rationale dialog or asks the system directly, using the
   * ringtone type as the request code so onRequestPermissionsResult can map the answer back. With
   * permission, the menu type is mapped to a sound type and setAsSound runs at once.
   */
  private void requestRingtoneAction(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write access is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // The rationale dialog is shown when the system says an explanation is due, typically after
      // an earlier denial.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // -2 is the negative button: the request is dropped.
              case -2:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                return;
              // -1 is the positive button; the permission request reuses the stored type as its
              // request code.
              case -1:
                ActivityCompat.requestPermissions(Radio242291.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                return;
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      return;
    }
    // Menu types 1 and 2 pass through unchanged, while 3 (alarm) becomes sound type 4, the value
    // getSoundTypeName reads as an alarm; any other type sets nothing but still clears the
    // request.
    switch (ringtoneType)
    {
      case 1:
        setAsSound(trackIndex, 1);
        break;
      case 2:
        setAsSound(trackIndex, 2);
        break;
      case 3:
        setAsSound(trackIndex, 4);
        break;
      default:
        break;
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, accepting a copy no older
   * than maxAge milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.action.LOAD", null, this, Radio242291_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242291_playlist.json");
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called by metadata callbacks when a lookup finishes. It clears the task and pending track at
   * once, then posts the dialog swap through the handler: remove progress dialog 3, fill the
   * fields, reset the scroll, mark info as showing and show dialog 2, whose onPrepareDialog
   * renders the fields.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on both the activity's list and the service's list, because the two may be
   * different objects, then persists the mode name under "PLAYLIST_MODE" in the shared
   * AudioActivity preferences. Menu paths pass a null message to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the mode through the service and on the local list, then persists its name under
   * "REPEAT_MODE"; a null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Prepares the strings the track info dialog shows. With real stream info, the song title goes
   * under the item title after a blank line, and a status block is built with one line each for
   * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and year
   * are cleared so onPrepareDialog hides those rows.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    // The comparison is by identity with the shared empty instance, which the live-stream path
    // passes when it skips the lookup.
    if (info != null && info != StreamInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the which value, -1 for OK and -2
    // for cancel; the cancel listener covers dismissal by back or an outside touch.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and the service plays
   * this list.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      // Buttons are looked up lazily and cached, so this works before and after onCreate has
      // stored them.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  // Fixed build-time switch; the cache sync is off for this player
  private static boolean isCacheSyncEnabled()
  {
    return false;
  }

  /**
   * False with no cache service or an empty path; otherwise the cache service turns the path into
   * a file location whose existence is checked.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * True for any non-null url that differs from lastBadUrl; while lastBadUrl is null, every
   * non-null url counts as new.
   */
  private boolean isNewBadUrl(String url)
  {
    return url != null && !url.equals(lastBadUrl);
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * Asks the user to let the app change system settings. On OK it opens the system write-settings
   * screen for this package with request code 50, and onActivityResult rechecks the permission and
   * resumes through requestRingtoneAction; any other answer drops the request.
   */
  private void requestWriteSettingsAction(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -2:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
          case -1:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The "package:" URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
            startActivityForResult(intent, 50);
            return;
          }
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the freshly loaded playlist to the service, keeping its current track and state
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // When the service holds a different list object that does not match the new one, the method
    // returns without touching the service; otherwise it carries the service's position and state
    // into the new list and hands it over.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        if (!servicePlaylist.equals(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // If the service's stored index no longer points at the item it is playing, the current
          // item is searched in the new list, first as an item and then by URI. For example, a
          // current item found at position 4 of the new list sets index 4.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service state lets the list rows show whether the carried-over track is
        // playing or paused.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * A single Toast is reused, so each new message replaces the text of the one showing instead of
   * queuing behind it.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Fixed build-time switch; the radio player has no seek bar
  private static boolean isSeekBarHidden()
  {
    return true;
  }

  /**
   * A color of -1 asks for the primary colour of the theme's toolbar_theme style; if that
   * attribute resolves to nothing, colorValue keeps its previous value. themedColor is then tinted
   * from the same style, while colorValue is applied to the play, pause and stop icons through
   * SRC_IN and to the title and time text.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (style != 0)
      {
        color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, style));
        colorValue = color;
      }
    }
    else
    {
      colorValue = color;
    }
    themedColor = colorValue;
    int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      themedColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, toolbarStyle), colorValue);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(colorValue);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(colorValue);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and, for ringtone type 1 only, that the device has a phone
   * radio. Each failure shows a long toast. On success SetRingtoneService receives the item, the
   * playlist folder and the type.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only type 1, the ringtone, needs telephony; notification and alarm sounds are set on
          // devices without a phone radio.
          if (!hasPhoneService() && soundType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * The label is looked up once and cached; unlike the title and seek bar, onStop does not drop
   * this cache.
   */
  private void setCurrentTimeText(String text)
  {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  // Fixed build-time switch; the now playing text is always shown
  private static boolean showsNowPlayingText()
  {
    return true;
  }

  /**
   * Moves the list cursor to the index and, when the adapter has an item there and the service is
   * known, hands the list to the service with auto-play off and sends a play intent carrying the
   * index. If the service is not bound yet, the same intent is used to bind, and updatePlaybackUi
   * runs later from the connection callback.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi fetch a fresh now-playing text,
      // since it only sets the title when this field is null.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * statusText is stored before the view lookup so the text survives even when the title view is
   * absent.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  // Fixed build-time switch; the player does not auto-play
  private static boolean isAutoPlayEnabled()
  {
    return false;
  }

  /**
   * Used when a loaded or expanded playlist arrives, so repeat resets to OFF each time a new list
   * is adopted.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps 1 to the ringtone name, 2 to the notification sound and 4 to the alarm sound; any other
   * value, such as 3, throws IllegalArgumentException, which is why callers map menu type 3 to 4
   * first.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != 4)
    {
      switch (soundType)
      {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String getEventName()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a fresh playlist descriptor built from the storage name and current shuffle mode to
   * the playlist manager, then starts EXPAND with the resource arrays of files, titles,
   * descriptions and track types, asking it to save the result. The refresh progress stays shown
   * until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expansion error.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242291_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageName = "Radio242291/radio_playlist_848985_666623_242291";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerName = getClass().getName();
    Radio242291_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242291_track_files);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242291_track_titles);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242291_track_descriptions);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242291_track_types);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242291_playlist.json");
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once with the activity as its listeners; later calls only swap in the
    // current playlist, which keeps the row views.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242291));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      // Restores the row saved as "listIndex" by savePlaybackState, defaulting to the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      // Auto-play starts only when the service is stopped or is paused on a different list. The
      // flags are cleared so it happens once.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no auto-play request pending, this returns without clearing anything.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * A preferences file shared under the AudioActivity name holds the shuffle and repeat modes,
   * while getPreferences(0) holds this activity's own scroll position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
  }

  /**
   * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
   * neither is available.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, along with the
   * playlist's player state name and current index; it does nothing until the layout manager
   * exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Gates the receivers and UI updates so a service playing another list does not drive this
   * screen.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * The label is made visible after stopping because the last blink may have left it invisible.
   */
  private void stopBlinking()
  {
    if (titleBlinker != null && timeCurrentView != null)
    {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * From API 23 the app must be granted write-settings access at run time; earlier versions grant
   * it at install time, so the check returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is treated as
   * having a phone.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * When the menu is not built yet, the request is kept in progressPending for onCreateOptionsMenu
   * to replay.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    progressPending = pending;
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Only acts while the service plays this list. For a running service it fills the title if none
   * is cached, shows the elapsed time, starts the once-a-second progressUpdater while playing, and
   * finally sets play or pause visibility.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null && isPlayingThisPlaylist())
    {
      if (!audioService.isStopped())
      {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the list to save from its static current playlist, so that is set before the
   * SAVE intent is started.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.action.SAVE", null, this, Radio242291_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242291_playlist.json");
    Radio242291_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // A negative index means no row, so nothing plays.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
   * and its item id carries the row index, which onContextItemSelected reads back. Ringtone needs
   * a phone radio; info needs a non-null item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio242291_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return libraryHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the return from the write-settings screen opened by
    // requestWriteSettingsAction; a granted permission resumes the stored request, which then goes
    // on to the storage permission check.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          requestRingtoneAction(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands the list to the service and asks it to play the list's current index, or 0 when
      // there is no list.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        // Previous and next are forwarded to the service when it plays this list; otherwise only
        // the local cursor moves and the list is redrawn, without starting playback.
        if (id == R.id.prev)
        {
          if (isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
          // the new state.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
          // cycle starts from OFF.
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * The item id is the row index set in onCreateItemContextMenu, so -1 goes to the superclass.
   * Group 6 opens track info; groups 1 to 3 set sounds, 4 shares, and 11 to 19 act on the cache
   * service or player. A plain break in the inner switch reaches the analytics calls; break groups
   * skips them, and both paths return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        groups:
        switch (groupId)
        {
          case 1:
            if (ringtoneAllowed)
            {
              // Write-settings access is checked first; requestRingtoneAction then checks storage
              // access, so a request can pass through two permission steps.
              if (canWriteSettings())
              {
                requestRingtoneAction(1, itemId);
                return true;
              }
              requestWriteSettingsAction(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationAllowed)
            {
              if (canWriteSettings())
              {
                requestRingtoneAction(2, itemId);
                return true;
              }
              requestWriteSettingsAction(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmAllowed)
            {
              if (canWriteSettings())
              {
                requestRingtoneAction(3, itemId);
                return true;
              }
              requestWriteSettingsAction(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareAllowed)
            {
              int messageId;
              if (playlist != null)
              {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                  String text = buildNowPlayingText(selected);
                  // When the item gives no text, the share says the user is listening to the app,
                  // named from appLabelId.
                  String shareText = text.length() == 0
                      ? getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                }
                else
                {
                  messageId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
              }
              if (intent != null)
              {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
          {
            switch (groupId)
            {
              case 11:
                if (playlist != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                  {
                    // Each PendingIntent gets a fresh request code so the system keeps it separate
                    // instead of reusing an earlier one with different extras.
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    // This play intent is wrapped as a PendingIntent for the cache service to fire
                    // after the download, carrying the track index, playlist id, manager prefix,
                    // title and a pending intent that reloads the playlist.
                    Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242291_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio242291_PlaylistManager.createLoadIntent(this, "Radio242291_playlist.json");
                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null)
                    {
                      // A bound cache service is called directly; otherwise the download is sent
                      // as a service intent with the same auto-play pending intent.
                      if (audioCacheService != null)
                      {
                        audioCacheService.download(selected.uri, false, true, service);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                      downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              // Group 12 downloads without auto-play, using the bound service when possible and a
              // DOWNLOAD intent otherwise.
              case 12:
                if (playlist != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.startDownload(selected.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              case 13:
                // Group 13 cancels a download only through a bound cache service.
                if (playlist != null && audioCacheService != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null)
                  {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              case 15:
                playTrack(itemId);
                break;
              case 16:
                // Pause and stop apply only when the service plays this list and the row is its
                // current track.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break groups;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break groups;
              case 18:
                if (audioService != null && playlist != null)
                {
                  // Group 18 resets the row's cached progress to 0, stopping playback first when
                  // the row is the current track; the list is redrawn only when something changed.
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    if (audioCacheService != null) {
                      audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    }
                    changed = true;
                  }
                  else if (audioCacheService != null)
                  {
                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    changed = true;
                  }
                  if (changed)
                  {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              case 19:
                // Group 19 deletes the cached file, directly or through a DELETE intent.
                if (playlist != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null)
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.deleteCachedFile(selected.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break groups;
              default:
                // Unknown group ids are left to the superclass.
                return super.onContextItemSelected(menuItem);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      else if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          selected.type.isLiveStream();
          // The track is stored before showDialog(3) because onPrepareDialog for the progress
          // dialog reads it to start the lookup.
          pendingTrack = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio242291_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id set in its own layout file.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the app label id as unset.
    if (appLabelId == -1) {
      appLabelId = ThemeColors.appLabelRes(this);
    }
    boolean trackInfoActive;
    if (bundle != null)
    {
      // Restores the dialog, status and refresh state saved by onSaveInstanceState under matching
      // keys; a saved pending track also counts as track info being active.
      trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      lastBadUrl = bundle.getString("LastBad7Html");
      pendingTrack = bundle.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play is armed only for a fresh launch that did not come from a notification, so
    // rotation or a notification tap does not restart playback.
    autoPlayPending = bundle == null && !fromNotification;
    // When the manager is idle, an expandable list is loaded from its saved JSON copy, while a
    // plain list is built straight from the resource arrays and shown at once.
    if (!Radio242291_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242291_track_types, R.array.Radio242291_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; 0 is passed instead when a track info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242291/radio_playlist_848985_666623_242291";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio242291_track_files,
            R.array.Radio242291_track_titles, R.array.Radio242291_track_descriptions, R.array.Radio242291_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // While the manager is already busy, only a fresh start recomputes the flags, since a
      // restored bundle already carries them; an expansion in progress shows the refresh progress.
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242291_track_types, R.array.Radio242291_track_files);
      }
      if (Radio242291_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyToolbarColor for the theme's colour until the toolbar swatch arrives.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // Dialog 2 shows the track info layout; the view is kept in trackInfoView so onPrepareDialog
      // and onSaveInstanceState can reach its fields.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
      case 3:
      {
        // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it interrupts the
        // task and removes the dialog so the next showDialog(3) builds it again and
        // onPrepareDialog starts a new lookup.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the list can be expanded; a progress request made before
    // the menu existed is replayed here.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the lookup and stopping the blinker keep callbacks from touching the activity
    // after it is destroyed.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves the scroll position and player state before expanding, so the rebuilt list
        // can scroll back.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // A running service supplies the share text from its now-playing text, ignoring the
        // no_track placeholder, plus the current URI when shareable; otherwise the playlist's
        // current item is used, with the app name as the last fallback.
        if (audioService != null && !audioService.isStopped())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.hasShareableUri())
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on pause stores the scroll position even when the activity is never stopped.
    savePlaybackState();
    leaving = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each optional field shows its heading, rule and text only when non-empty, so a stream
      // without metadata shows just the title and any description.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted because the dialog has not laid out its text yet, and an
            // immediate scrollTo would be clamped.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrack;
      if (item != null)
      {
        // Live streams use MetadataTask2 for stream info unless the uri equals lastBadUrl, in
        // which case empty info is shown directly.
        if (item.type.isLiveStream())
        {
          if (isNewBadUrl(item.uri))
          {
            this.pendingTrack = item;
            MetadataTask2 streamTask = new MetadataTask2(new MetadataResultListener(this, item));
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingTrack = item;
        InfoCallback metadataListener = new TrackInfoCallbackImpl(this, item);
        // Assets are opened through the AssetManager, other items are fetched by URI with
        // StreamInfoTask; both report to the same callback.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty or null
            // folder uses the uri as is.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // A failed open clears the lookup and posts a fallback so the info dialog can still
            // appear for the item.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrack = null;
            if (handler != null)
            {
              handler.post(new TrackInfoFallbackRunnable(this, item));
            }
            return;
          }
        }
        StreamInfoTask uriTask = new StreamInfoTask(metadataListener);
        trackInfoTask = uriTask;
        uriTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending track the progress dialog is removed and the failure toast shown. The
      // removal is posted so it runs after this onPrepareDialog call returns.
      if (handler != null)
      {
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the ringtone types used by requestRingtoneAction; grantResults is
    // empty when the request was interrupted, so only a first result of 0 (granted) sets the
    // sound, and every case clears the request.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Returning to an expandable list re-expands a list the manager reports as expanded, or
    // reloads a saved one accepting a copy up to 24 hours old.
    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio242291_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    leaving = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingTrack != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrack);
    }
    bundle.putString("LastBad7Html", lastBadUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read live from the dialog so rotation restores the exact offset.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The bound and binding flags prevent a second bind while the first is still pending; flag 1
    // is Context.BIND_AUTO_CREATE, which starts the service if needed.
    streamMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, 1);
    }
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
    }
    // The three receivers are registered with the local broadcast manager, so only broadcasts sent
    // within this app reach them; each is registered once per start and removed in onStop.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls from any state already held by the service.
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving.
    if (playlistExpandable && !Radio242291_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding while a bind is still pending is allowed, so onStop also checks the binding flag
    // to cancel that request.
    if (serviceBound || serviceBinding)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached title and seek bar makes the next start look them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch colour, so the controls' background is left unchanged; the text colour
    // still goes through applyToolbarColor, where -1 selects the theme colour.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Adopts a loaded or expanded playlist published by Radio242291_PlaylistManager, starts an
   * expansion when no saved copy could be loaded, and ends the refresh progress on expansion or
   * its error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean useService = false;
      if (loaded)
      {
        // The service check compares against the old playlist, so it has to run before the field
        // is replaced.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          useService = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio242291_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // Loaded lists take the default repeat mode and the current shuffle mode, sync position
          // with the service, redraw, and are saved back before the controls refresh.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (useService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheSyncEnabled();
          isSeekBarHidden();
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isAutoPlayEnabled();
        }
        return;
      }
      if ("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Expanded lists follow the same path without the save, since the expansion request
        // already asked the manager to save.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          useService = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio242291_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (useService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isAutoPlayEnabled();
        }
        hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev666623.app848985.Radio242291.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not know.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPlayEnabled();
    }
  }

  /**
   * Turns audio service broadcasts into updates of the controls, ignoring all of them while the
   * service plays a different list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
        intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing shows the new title and the pause button and resets progress; Stopped resets
          // progress and clears the title unless it already shows no_track; Playing refreshes the
          // UI and stops blinking; Paused starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isCacheSyncEnabled();
            isSeekBarHidden();
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the list so row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isSeekBarHidden();
        // Without a seek bar only the elapsed time label follows the new position.
        int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
        setCurrentTimeText(formatTime(position));
        return;
      }
      if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        showsNowPlayingText();
        String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a non-empty text arriving while the service
        // is stopped is blanked, unless the title already reads no_track.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action))
      {
        // Errors replace the title with the service's message.
        String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs on a background thread to reconcile the cache service's per-URI records with the files on
   * disk and the player's state, returning whether any record changed so onPostExecute can redraw
   * the list once.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object>
  {
    Radio242291 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      AudioService player = activity.audioService;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        // Both settings are read once per run, so a change made during the loop takes effect next
        // run.
        boolean keepCache = CachePrefs.isCacheEnabled();
        boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
        if (player != null)
        {
          boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
          // AudioItem.empty() stands in when the service plays another list, so no item counts as
          // current.
          AudioItem current = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              // Only URIs the cache service already tracks have their availability checked.
              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // An entry marked available loses that mark when caching is off or its file is
                // gone; a DOWNLOADED entry not marked available becomes available if its file
                // exists and caching is on, otherwise it resets to NONE.
                if (cacheItem.available)
                {
                  if (!(keepCache && activity.isCachedFileAvailable(cacheItem.path)))
                  {
                    activity.audioCacheService.setAvailable(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepCache && activity.isCachedFileAvailable(cacheItem.path)) {
                    activity.audioCacheService.setAvailable(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-live items start downloading.
                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  // A PLAYING or STREAMING mark left on a track that is no longer current is reset
                  // to STOPPED.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track is marked STREAMING or PLAYING while the player plays, or PAUSED
              // while paused; in any other state the loop moves on without marking it.
              if (samePlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (player.isPlaying())
                {
                  if (player.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!player.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only file availability is reconciled, and no play state is changed.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.available)
                {
                  if (keepCache && activity.isCachedFileAvailable(cacheItem.path)) {
                    continue;
                  }
                  activity.audioCacheService.setAvailable(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCache && activity.isCachedFileAvailable(cacheItem.path)) {
                    activity.audioCacheService.setAvailable(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled run, such as one ended by onStop, or a run with no change does not redraw the
      // list.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
