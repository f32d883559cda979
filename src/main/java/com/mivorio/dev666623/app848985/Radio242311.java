/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and drives an AudioService that is bound in onStart and unbound in onStop. Playback commands go
 * to the service as started intents, and results come back as local broadcasts that the inner
 * receivers turn into title, time, seek bar and play/pause updates. A second bound service,
 * AudioCacheService, tracks downloads, and a CacheSyncTask reconciles its per-track state with the
 * playlist each time that service connects. Context-menu entries start downloads, set ringtones
 * after permission checks, share text, or fetch track info shown first in progress dialog 3 and
 * then in info dialog 2.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * The activity is its own listener for the control buttons and for the adapter's item-click and
 * context-menu callbacks, which is why refreshPlaylistAdapter passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Radio242311 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { //NO_UCD

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of this activity; in the shown code only isParentReachable reads it,
   * asking it about the "material" parent.
   */
  private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
  /**
   * Resource id used as the app name in fallback share text; -1 means not yet resolved, and
   * onCreate fills it from ThemeColors.appLabelRes the first time.
   */
  int appLabelId;
  /**
   * Playlist shown in the list. It is replaced when the playlist manager reports a loaded or
   * expanded playlist. On connect, if the service already holds a matching playlist, the service's
   * instance replaces it, so both sides then share one current index and player state.
   */
  private Playlist playlist;
  /**
   * Context-menu group (1 ringtone, 2 notification sound, 3 alarm) of a sound request waiting for
   * a permission answer, or -1 when none is pending. The same number is also used as the
   * runtime-permission request code.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist row that the pending sound request applies to, or -1. Both pending fields are set
   * together and are cleared together on every refusal, cancel or completion path.
   */
  private int pendingRequestType = -1;
  /**
   * Starts as STREAM and is refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType;
  private Toast toast = null;
  /**
   * Color applied by applyToolbarTheme to the control icons, title and time. themeColor is this
   * color tinted by the toolbar theme, and toolbarColor is the swatch background given to
   * onToolbarSwatchReady.
   */
  private int currentColor;
  private int themeColor;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
   * "StatusText", restored in onCreate, and compared with R.string.no_track before the title is
   * blanked on stop.
   */
  private String statusText;
  private AudioService audioService;
  private CacheHelper cacheHelper;
  /**
   * True once the player connection has delivered the service. serviceStarting is true from the
   * bindService call until onStop. This lets onStop also unbind a connection that was never
   * delivered, and keeps onStart from binding twice.
   */
  private boolean serviceBound;
  private boolean serviceStarting;
  /**
   * cacheStarting holds the result of the cache bindService call. A true value means the bind was
   * accepted, and onStop must undo it even if onServiceConnected never ran.
   */
  private boolean cacheBound;
  private boolean cacheStarting;
  /**
   * Gates for the context-menu entries built in onCreateItemContextMenu and checked again in
   * onContextItemSelected. The constructor turns ringtone, notification and alarm off and share
   * on.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  /**
   * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
   */
  private boolean shareActionVisible;
  private AudioCacheService audioCacheService;
  /**
   * Each blinkTimer tick flips this flag, so the time view alternates between visible and
   * invisible while playback is paused.
   */
  private boolean timeBlinkVisible;
  /**
   * Each receiver is created and registered in onStart only when its field is null, then
   * unregistered and nulled in onStop. This keeps registrations paired across restarts.
   */
  private Radio242311.AudioServiceReceiver audioServiceReceiver;
  private Radio242311.SetRingtoneReceiver setRingtoneReceiver;
  private Radio242311.PlaylistManagerReceiver playlistManagerReceiver;

  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;

  /**
   * In-process broadcast bus used for all three receivers; onCreate sets it before onStart
   * registers anything.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background pass started on every cache-service connection; onStop cancels and drops the one
   * held here.
   */
  private Radio242311.CacheSyncTask cacheTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity. showTrackInfo and the lookup fallbacks use it to run dialog work on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display at creation; -1 until onCreate reads it.
   */
  private int displayRotation;

  /**
   * Track index from the "AutoPlayTrack" launch extra, or -1 when absent. Whichever of
   * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service consumes
   * it, then resets it to -1 so reconnects do not replay it.
   */
  private int autoPlayTrack;
  /**
   * True on a fresh launch (no saved state) that did not come from the notification. It asks once
   * for track 0 to play, under the same service-state test as autoPlayTrack.
   */
  private boolean autoPlayOnStart;
  /**
   * Set when a configuration-change instance is being retained; onPause clears it.
   */
  private boolean retainingConfig;

  /**
   * Content view of the track info dialog (id 2). onCreateDialog inflates it and onPrepareDialog
   * fills it from the trackInfo fields.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's content. It is captured in onSaveInstanceState while the
   * dialog shows and reapplied after layout in onPrepareDialog. showTrackInfo resets it to 0 for
   * each new result.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog. showTrackInfo writes them, and they are saved in the instance
   * state so a recreated activity can rebuild the dialog. A null or empty value hides that
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up while progress dialog 3 is up. It is saved as
   * "GettingTrackInfo", and a restored value makes onCreate treat the start as retaining
   * configuration.
   */
  AudioItem pendingTrack;
  /**
   * Lookup running for pendingTrack. The progress dialog's cancel listener and onDestroy cancel
   * it, and showTrackInfo nulls it when a result is shown.
   */
  MetadataTask trackInfoTask;
  /**
   * Uri that isNewUrl compares against. A live stream whose uri equals it is not queried again and
   * is shown with empty stream info. It is saved and restored under "LastBad7Html".
   */
  volatile String lastBadUrl;
  /**
   * True while the track info dialog is meant to be visible. The OK button and cancel clear it,
   * and it gates both filling the dialog in onPrepareDialog and saving its scroll offset.
   */
  boolean showingTrackInfo;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item of the options menu, non-null only when needRefresh was true at menu creation.
   * Refresh progress is shown by expanding its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
   * replay it; saved as "StartProgressWhenActionReady".
   */
  private boolean progressStarted;
  /**
   * Whether the menu keeps the refresh item; true when the playlist needs expansion. Saved as
   * "NeedRefreshAction".
   */
  private boolean needRefresh;

  /**
   * Connection to AudioService. On connect it syncs the controls, settles which playlist instance
   * the service and this screen share, and performs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      // The binder carries a holder for the service. The value read from it may be null, so each
      // later step tests audioService before using it.
      audioService = (AudioService) serviceBinder.service.get();
      serviceBound = true;
      // Syncing before the playlist handoff shows the service's current title and time at once.
      // syncPlayerUi changes nothing unless the service already plays a matching playlist.
      syncPlayerUi();
      // A paused session of this playlist starts the time blinking right away, the same as a
      // Paused broadcast would.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service receives this screen's playlist with auto-play off, so connecting alone
        // never starts sound.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }

        // Auto-play may run only if the service is stopped, or is paused on a different playlist.
        // Example: service paused on this same playlist gives false, so a paused track is not
        // restarted; service paused on another playlist gives true.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
            && !playlist.matches(audioService.getPlaylist()));
        // An explicit track from the launch intent wins over the first-track default. Both flags
        // are cleared after the first attempt, whether or not it played.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService. On connect it sets the file names the cache service works
   * with and starts a CacheSyncTask against the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) serviceBinder.service.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.prefetchCache("Radio242311_cache.dat");
      cacheTask = new CacheSyncTask();
      // Each connection starts a new task and replaces the reference, and onStop cancels only the
      // task held in cacheTask.
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears the bound flag and cacheHelper. audioCacheService keeps its reference until the
      // next connection replaces it.
      cacheBound = false;
      cacheHelper = null;
    }
  };

  /**
   * The ticks make the time display blink while paused. The timer starts on Paused. It stops, with
   * the view made visible again, on Preparing, Playing and Stopped and in onStop.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time from the service's position, then reposts itself after 1000 ms
   * only while the service is playing, so the loop ends by itself after a pause or stop. A
   * position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar only the time text changes, and the repost is scheduled on the time
          // view instead.
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * True when the playlist resources need expanding through the playlist manager service. It
   * selects loading via the manager in onCreate, saving in onStop and reloading in onRestart;
   * saved as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;

  /**
   * These defaults are the fresh-launch state: no bound services, share enabled with the other
   * sound entries disabled, and no requested track.
   */
  public Radio242311() {
    appLabelId = -1;
    playerType = PlayerType.STREAM;
    currentColor = -536870913;
    themeColor = -536870913;
    serviceBound = false;
    serviceStarting = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareActionVisible = true;
    timeBlinkVisible = false;
    displayRotation = -1;
    autoPlayTrack = -1;
  }

  /**
   * True only when the cache service is connected, the name is non-empty and a file exists at the
   * path the service resolves for it. A null or empty name returns false without asking the
   * service.
   */
  private boolean isCachedFile(String cacheFileName) {
    return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
        && new File(audioCacheService.getCachedPath(cacheFileName)).exists();
  }

  /**
   * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)".
   * With only an album it gives "Song (Alb)". A shareable uri is added after a space. With no
   * title the uri alone is used. A non-empty result is wrapped in R.string.listening_to.
   */
  private String describeTrack(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty at this point, so a shareable uri always follows a single space;
        // without a shareable uri the title alone is used.
        text = audioItem.hasShareableUri()
            ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    // An empty result stays empty instead of being wrapped, which lets callers substitute the
    // app-name fallback.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Records the request first so the rationale dialog and the permission callback can find it. If
   * storage permission is already granted, the sound is set at once. Otherwise the group number
   * doubles as the request code, and onRequestPermissionsResult continues with the stored row.
   */
  private void requestRingtonePermission(int i, int itemIndex) {
    pendingRequestCode = i;
    this.pendingRequestType = itemIndex;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the permission is requested only after the user confirms. The
      // negative button and cancelling clear the pending pair, so a later answer is not applied to
      // it.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio242311.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
              }
            });
      } else {
        // With no rationale needed the system dialog opens directly, and the pending pair stays
        // set for the result callback.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, i);
      }
    } else {
      // Group numbers map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other
      // number does nothing but still clears the pending pair.
      switch (i) {
        case 1:
          setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingRequestType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing l as the max-age
   * extra in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter starts expandPlaylist.
   */
  private void loadPlaylist(long l) {
    Intent intent = new Intent(
        "com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.action.LOAD", null, this,
        Radio242311_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
        "Radio242311_playlist.json");
    intent.putExtra(
        "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
    startService(intent);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. Dismissing the
   * dialog without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(s)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * Writes the shuffle mode onto this screen's playlist and onto the service's playlist, which may
   * be the same object. It then stores the mode's name under "PLAYLIST_MODE" with a synchronous
   * commit. A null or empty message shows no toast, which the options menu relies on.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
    SharedPreferences sharedPreferences = getPreferences3();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Follows the same pattern for the repeat mode: the service is told through its setter, the
   * local playlist field is set, and the name is committed under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getPreferences3();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows exactly one of play and pause when both views exist. playing is forced to false when the
   * service is not on this playlist, so this screen offers play while another playlist is
   * sounding.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Asks the user to open the app's system write-settings screen, launched with request code 50.
   * onActivityResult then checks the grant again and continues to the storage-permission step with
   * the stored pending pair.
   */
  private void requestWriteSettingsPermission(int i, int itemIndex) {
    pendingRequestCode = i;
    this.pendingRequestType = itemIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        });
  }

  /**
   * Reuses one Toast and replaces its text, so quick successive messages update a single toast
   * instead of queuing several.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means use the primary color of the toolbar theme attribute; if that attribute
   * does not resolve, currentColor keeps its earlier value. themeColor is then recomputed by
   * tinting. The color goes to the play, pause and stop icons and to the title and time text.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
        this.currentColor = color;
      }
    } else {
      this.currentColor = color;
    }

    this.themeColor = this.currentColor;
    int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.themeColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), this.currentColor);
    }

    ImageView playImage = (ImageView) this.findViewById(R.id.play);
    if (null != playImage) {
      playImage.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
    if (null != pauseImage) {
      pauseImage.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView line1TextView = (TextView) this.findViewById(R.id.track_title);
    if (null != line1TextView) {
      line1TextView.setTextColor(this.currentColor);
    }

    TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
    if (null != timeCurrent) {
      timeCurrent.setTextColor(this.currentColor);
    }

    ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
    if (null != stopImage) {
      stopImage.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The checks run in this order: storage mounted, playlist present, valid index, not a live
   * stream. Only a ringtone needs telephony. Each failure shows a long toast and stops.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    String storageState = Environment.getExternalStorageState();
    // External storage must report "mounted", the value of Environment.MEDIA_MOUNTED.
    if (!"mounted".equals(storageState)) {
      Toast.makeText(Radio242311.this,
          getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem audioItem = null;
      // An out-of-range index leaves audioItem null and ends in the could-not-get-item toast.
      if (playlist.isValidIndex(trackIndex)) {
        audioItem = playlist.getItem(trackIndex);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }

        // isPhoneCapable reports true when no TelephonyManager is available, so only a device
        // reporting no phone type is refused a ringtone.
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // SetRingtoneService does the actual work. The item, the playlist folder and the
        // RingtoneManager type travel to it as extras.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(Radio242311.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio242311.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the time view on first use and caches it; without such a view in the layout the call
   * does nothing.
   */
  private void setTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  /**
   * Stores the text in statusText before touching the view, so the saved state keeps it even when
   * no title view exists.
   */
  private void setTrackTitle(String s) {
    statusText = s;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  /**
   * Plays row i. The item is read from the adapter, so i is an adapter position, and the same
   * number becomes the playlist's current index and the service's TRACK_INDEX extra. With no
   * adapter item or no connected service nothing starts.
   */
  private void playTrack(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }

    AudioItem audioItem = null;
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      audioItem = playlistAdapter.getItem(i);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // Player type 3 is the value this activity uses in every handoff to the service.
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", i);
        startService(intent);

        // Dropping the cached title view makes the next syncPlayerUi look it up again and write
        // the service's now-playing text, because syncPlayerUi sets the title only when this field
        // is null.
        trackTitleView = null;
        // If the player connection is not yet bound, binding with the play intent lets
        // onServiceConnected do the UI sync; otherwise the sync runs now.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          syncPlayerUi();
        }
      }
    }
  }

  /**
   * Gives the user-facing name of a RingtoneManager type for failure toasts; any other type throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Yields "radio_event".
   */
  private static String trackEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to build the playlist from the track resource arrays. An empty
   * playlist carrying storage name, modes and owner goes to the manager's static setPlaylist
   * before the service starts. The result arrives as a PLAYLIST_EXPANDED broadcast, and the
   * manager is told to save it as JSON afterwards.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Radio242311_PlaylistManager.class);

    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storageName = "Radio242311/radio_playlist_848985_666623_242311";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    // The current shuffle order carries over, while repeat is reset to OFF.
    builder.shuffleMode = getPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerName = this.getClass().getName();

    Radio242311_PlaylistManager.setPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio242311_track_files);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio242311_track_titles);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio242311_track_descriptions);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio242311_track_types);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
        "Radio242311_playlist.json");
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);

    // Refresh progress stays visible until the EXPANDED broadcast or an ERROR_EXPANDING status
    // hides it.
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row saved by savePlaybackState. Last, it runs any pending auto-play if a service is already
   * connected; otherwise onServiceConnected handles it.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio242311));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      // Row 0 is used when no index was saved.
      int currentListIndex = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(currentListIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Same rule as in onServiceConnected: play only when the service is stopped, or is paused on
      // another playlist.
      if (autoPlayTrack >= 0) {
        boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused()
            && !isServicePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused()
            && !isServicePlaylist)) {
          playTrack(0);
        }
      } else {
        // With no auto-play request the flags are left untouched.
        return;
      }

      autoPlayOnStart = false;
    }
  }

  /**
   * A named preferences file, so unlike getPreferences it does not depend on this activity's class
   * name; the shuffle and repeat modes are written here.
   */
  private SharedPreferences getPreferences3() {
    return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
  }

  /**
   * Order of precedence: this screen's playlist, then the service's shuffle mode, then SEQUENTIAL
   * when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistOrder() {
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null) {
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
   * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, so
   * refreshPlaylistAdapter can scroll back. With a playlist it also saves the player state name
   * and current index. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == -1) {
        currentIndex = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service is connected and holds a playlist matching this screen's, whatever its
   * play state. Most UI updates and all receiver handling are gated on it.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so true is returned
   * without asking.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A device without a TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE
   * returns false.
   */
  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu item is not there yet, progressStarted stays true so onCreateOptionsMenu can
   * expand it later; once the item is expanded the flag is cleared.
   */
  private void showRefreshAction() {
    progressStarted = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressStarted = false;
    }
  }

  /**
   * Collapses the refresh action and drops any pending request to show it.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressStarted = false;
  }

  /**
   * Pulls title, time and play state from the service when it plays this screen's playlist;
   * otherwise nothing changes. While playing it starts the 1000 ms progress loop, and with no
   * track the time reads "0:00".
   */
  private void syncPlayerUi() {
    if (audioService != null && isCurrentPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        // The title is written only when the view has not been cached, which is why playTrack
        // nulls trackTitleView before syncing.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands the current playlist to the manager through its static slot and asks it to write the
   * JSON file. The PLAYLIST_SAVED reply is received but changes nothing.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.action.SAVE", null,
        this, Radio242311_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
        "Radio242311_playlist.json");
    Radio242311_PlaylistManager.setPlaylist(playlist);

    startService(intent);
  }

  // Hands the newly loaded playlist to the audio service, keeping the current track position.
  private void showTrackInfoPlaylistSwitch(Playlist newPlaylist) {
    // Acts only with a connected service and a non-null new playlist. If the service holds a
    // different playlist object that does not match the new one, the service is left untouched.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is kept only if it still points at the service's current item.
          // Otherwise the item is searched in the new playlist by identity, then by uri. Example:
          // current item found at 4 gives index 4; an index the new playlist rejects is not
          // applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied whenever the service had a playlist, so the list shows paused
        // or playing correctly after the swap.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Negative positions are ignored; any other position plays that row.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    trackEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the row, which onContextItemSelected
   * reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone
   * entry also needs a phone-capable device.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && isPhoneCapable()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio242311_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }


  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  /**
   * Request 50 is the return from the write-settings screen. If writing is now allowed and a
   * request is pending, the storage-permission step runs next; otherwise the pending pair is
   * cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestType != -1) {
            requestRingtonePermission(pendingRequestCode, pendingRequestType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons and the shuffle and repeat indicators by view id; a null view is
   * ignored.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int i = view.getId();
      if (i == R.id.play) {
        // Play hands this screen's playlist to the service and resumes at the playlist's current
        // index, or at 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, Radio242311.this,
              audioService.getClass());
          if (playlist != null) {
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist.getCurrentIndex());
          } else {
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", 0);
          }
          intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

          startService(intent);

          trackEventName();
          getActivityTitleForAnalytics();
        }
      } else if (i == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Radio242311.this,
              audioService.getClass());
          startService(intent);
        }
      } else if (i == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Radio242311.this,
              audioService.getClass());
          startService(intent);
        }
      } else if (i == R.id.prev) {
        // When the service is on this playlist it moves tracks itself. Otherwise only the local
        // current index moves and the list is redrawn, with nothing played.
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Radio242311.this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio242311.this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (i == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Radio242311.this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio242311.this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (i == R.id.indicator_shuffle) {
        // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
        // naming the new state.
        switch (getPlaylistOrder()) {
          case SEQUENTIAL:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
            break;
          default:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
            break;
        }
      } else if (i == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the mode is taken as OFF, so
        // the next one is ONE_TRACK.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song)
            );
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item id is the row set when the menu was built; -1 defers to the superclass. Cases that
   * break instead of returning reach the final return true, so every listed group consumes the
   * event, and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    } else {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Fresh request codes keep each PendingIntent distinct, so the system does not
              // return an earlier one with stale extras.
              int requestCode = IdGenerator.nextId();
              Playlist instanceProvider = playlist;
              String title = audioItem.title;
              // After the download the cache service fires this play intent. It carries the row,
              // player type, playlist id, the manager's action prefix and, when present, the
              // title.
              Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

              if (instanceProvider != null) {
                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", instanceProvider.id);
              }
              playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio242311_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
              }

              // A second PendingIntent goes along so the playlist can be reloaded from its JSON
              // file before playing.
              final Intent loadIntent = Radio242311_PlaylistManager.createLoadIntent(this,
                  "Radio242311_playlist.json");
              PendingIntent loadPi = PendingIntent
                  .getService(this, IdGenerator.nextId(),
                      loadIntent, 0);
              playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                  loadPi);

              PendingIntent playPi = PendingIntent
                  .getService(this, requestCode, playIntent, 0);
              // With the cache service connected the download starts through it. Otherwise a
              // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts the service.
              if (playPi != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true,
                      playPi);
                } else {
                  Intent cacheIntent = new Intent(
                      "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent
                      .putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                  cacheIntent
                      .putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                  cacheIntent
                      .putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", playPi);
                  startService(cacheIntent);
                }
                trackEventName();
                getActivityTitleForAnalytics();
                return true;
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
          }
          return true;
        case 12:
          // Group 12 downloads without auto-play, through the bound service or a DOWNLOAD intent
          // with AUTOPLAY false. Live streams and items that are not downloadable are skipped.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent(
                    "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                cacheIntent
                    .putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
              return true;
            }
          }
          return true;
        case 13:
          // Cancelling needs the bound cache service; without it nothing is sent.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
          return true;
        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
          playTrack(itemId);
          trackEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          // Pause is sent only when the row is the current track of the playlist the service
          // plays; otherwise the event is still consumed.
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = false;
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
              isCurrentTrack = true;
            }
            if (isCurrentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null,
                  Radio242311.this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = false;
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
              isCurrentTrack = true;
            }
            if (isCurrentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                  Radio242311.this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        // Resets the row's cached progress to 0, stopping playback first if the row is the
        // service's current track. The list is redrawn when anything changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        // Deletes the cached file through the bound cache service, or by starting it with a DELETE
        // intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
              return true;
            }
          }
          break;
        // Setting a sound needs write-settings access first and storage permission second. Each
        // step keeps the group and row in the pending pair.
        case 1:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
            return true;
          }
          break;
        // Stores the item and opens the progress dialog; onPrepareDialog then starts the lookup
        // matching the item's kind.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrack = audioItem;
              showDialog(3);
            }
          }
          return true;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
            return true;
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
            return true;
          }
          break;
        case 4:
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String s = describeTrack(audioItem);
                // describeTrack returns an empty string when the item has neither title nor uri,
                // and the app name fills the text instead.
                if (s.length() == 0) {
                  s = getString(R.string.listening_to,
                      ThemeColors.nameFor(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                return true;
              } else {
                Toast.makeText(Radio242311.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Radio242311.this,
                  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Sets up the controls and the list, restores dialog and menu state, and works out auto-play.
   * Then it obtains the playlist, through the manager service when the resources need expanding or
   * built synchronously from the resource arrays otherwise.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio242311_activity_title);

    // The stub swaps in the radio controls layout; with NO_ID as the inflated id, the inflated
    // root keeps the id from its own layout.
    ViewStub musicControl = (ViewStub) findViewById(R.id.music_controls);
    if (musicControl != null) {
      musicControl.setLayoutResource(R.layout.radio_controls);
      musicControl.setInflatedId(View.NO_ID);
      View inflated = musicControl.inflate();
      if (null == inflated) {
        musicControl.setVisibility(View.GONE);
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

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      appLabelId = ThemeColors.appLabelRes(this);
    }

    Bundle savedState = savedInstanceState;
    boolean retainConfig = false;
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      // A restored info dialog or pending lookup marks this start as retaining configuration,
      // which changes the max age later passed to loadPlaylist from one day to 0.
      retainConfig = showingTrackInfo;

      lastBadUrl = savedState.getString("LastBad7Html");
      pendingTrack = savedState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        retainConfig = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedState.getString("StatusText");
      if (null != this.statusText) {
        this.setTrackTitle(this.statusText);
      }

      progressStarted = savedState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    boolean playAutomatically = false;

    Intent intent = getIntent();
    if (intent != null) {
      // Missing extras give -1 and false.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      playAutomatically = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play the first track if the user did not start the
    // activity from the notification.
    autoPlayOnStart = savedState == null && !playAutomatically;

    // While the manager is already loading, no second load starts. A fresh start only recomputes
    // the flags, and an expansion in progress shows the refresh action.
    if (!Radio242311_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242311_track_types, R.array.Radio242311_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        // Max age is 0 when retaining configuration, otherwise DateUtils.DAY_IN_MILLIS (86,400,000
        // ms).
        loadPlaylist(retainConfig ? 0 : (DateUtils.DAY_IN_MILLIS));
      } else {
        // Resources that need no expansion are read directly, and refreshPlaylistAdapter then
        // shows them and may auto-play.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageName = "Radio242311/radio_playlist_848985_666623_242311";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio242311_track_files,
            R.array.Radio242311_track_titles,
            R.array.Radio242311_track_descriptions,
            R.array.Radio242311_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }

    } else {
      if (savedState == null) {
        playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242311_track_types, R.array.Radio242311_track_files);
        needRefresh = playlistExpandable;
      }

      if (Radio242311_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Set the default volume controller.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set ad views.
    AdManager
        .loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    Object windowServiceObject = this.getSystemService(Context.WINDOW_SERVICE);
    Display display = ((WindowManager) windowServiceObject).getDefaultDisplay();

    if (null != display) {
      // Records the display's rotation at creation time.
      this.displayRotation = display.getRotation();
    }

    // -1 asks for the toolbar theme's primary color.
    this.applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    // Dialog 2 shows track info from the trackInfo fields. Dialog 3 is the indeterminate progress
    // shown during a lookup.
    switch (dialogId) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int id) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the lookup and forgets the item. It also removes
        // the dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a fresh
        // lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // Keeps the share item as an always-shown action with its icon, or removes it.
    if (shareActionVisible) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when needRefresh is true, and a progress request made before the
    // menu existed is replayed now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass variant is called with the inflater and false.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager
        .loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any lookup so its result cannot arrive after the activity is gone, then drops the
    // service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;

    // Handled items set isHandled; unhandled ones, including repeat items without a playlist, go
    // to the superclass.
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              Radio242311.this, audioService.getClass());
          startService(intent);
        }
        isHandled = true;
        break;
      case R.id.goto_current_track:
        // This item shows the no-current-track toast in every case.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        isHandled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isHandled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isHandled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        isHandled = true;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isHandled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so the refreshed list reopens at the same
        // row.
        savePlaybackState();
        expandPlaylist();

        trackEventName();
        getActivityTitleForAnalytics();
        isHandled = true;
        break;
      case R.id.share:
        String playingText = "";
        // Share text prefers the service's now-playing text, left out when it equals
        // R.string.no_track, followed by a space and the item's uri when shareable. Without a
        // service track it describes the playlist's current item.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            playingText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (playingText.length() > 0) {
              playingText += " ";
            }
            playingText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          playingText = describeTrack(playlist.getCurrentItem());
        }

        // When nothing could be described, the name returned for the app label id fills
        // R.string.listening_to.
        if (playingText.length() == 0) {
          playingText = getString(R.string.listening_to,
              ThemeColors.nameFor(this, appLabelId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, playingText);

        startActivity(intent);

        isHandled = true;
        break;
      default:
        break;
    }

    if (!isHandled) {
      if (super.onOptionsItemSelected(item)) {
        isHandled = true;
      }
    }

    return isHandled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here captures the list position and player state each time the screen leaves the
    // foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == 2) { // SHOW_TRACK_INFO_DIALOG
      // Each section (artist, album, year, shoutcast, description) has a heading, a rule line and
      // a text view. A non-empty value shows all three and sets the text, and an empty one hides
      // all three. The title is always shown, using R.string.track_has_no_title when empty.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String trackTitle = trackInfoTitle;
          if (trackTitle == null || trackTitle.length() <= 0) {
            trackTitle = getString(R.string.track_has_no_title);
          }
          titleTextView.setText(trackTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView
            .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView
            .findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out, when the full
              // scroll range is known.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == 3) { // GET_TRACK_INFO_DIALOG
      // The lookup depends on the item. Live streams go through MetadataTask2 unless their uri
      // equals lastBadUrl. Assets go through AssetInfoTask on an opened file descriptor, and
      // everything else through StreamInfoTask on the uri.
      final AudioItem audioItem = pendingTrack;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewUrl(audioItem.uri)) {
            pendingTrack = audioItem;
            MetadataTask2.ResultListener trackInfoReceiver = new Radio242311$15(this, audioItem);

            MetadataTask2 taskRef = new MetadataTask2(trackInfoReceiver);
            trackInfoTask = taskRef;
            taskRef.execute(new String[]{audioItem.uri});
          } else {
            // A repeated uri skips the query and shows the item with empty stream info.
            showTrackInfo(audioItem, StreamInfo.empty());
          }
        } else {
          pendingTrack = audioItem;
          InfoCallback trackInfoReceiver = new Radio242311$16(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask taskRef = new AssetInfoTask(trackInfoReceiver);
            trackInfoTask = taskRef;

            try {
              String fileName = audioItem.uri;
              String audioFolder = playlist != null ? playlist.folder : null;

              // Prefixes the playlist folder: folder "audio" with uri "a.mp3" opens "audio/a.mp3".
              // A null or empty folder leaves the uri as is.
              if (audioFolder != null && !"".equals(audioFolder)) {
                fileName = audioFolder + "/" + fileName;
              }
              // An asset that cannot be opened throws IOException and lands in the fallback below.
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              taskRef.execute(new AssetFileDescriptor[]{afd});

            } catch (IOException e2) {
              e2.printStackTrace();

              trackInfoTask = null;
              pendingTrack = null;

              // The item's own title and description are shown instead.
              if (handler != null) {
                handler.post(new Radio242311$17(this, audioItem));
              }
            }

          } else {
            StreamInfoTask taskRef = new StreamInfoTask(trackInfoReceiver);
            trackInfoTask = taskRef;
            taskRef.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // Nothing to look up: the dialog is removed with the failure toast.
        if (handler != null) {
          // The same posting is used so the dialog changes run on the handler's thread rather than
          // inside onPrepareDialog.
          handler.post(new Radio242311$18(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Request codes 1 to 3 come from requestRingtonePermission. A grant sets the sound for the
    // stored row, and a denial does nothing. The pending pair is cleared afterwards for every
    // code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists, returning to the screen reacts to the manager's status. EXPANDED
    // expands again, and SAVED reloads the JSON with a one-day max age; other statuses leave the
    // list as is.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus playlistStatus = Radio242311_PlaylistManager
          .getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause clears the mark.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves what is needed to rebuild the info and progress dialogs, the refresh menu state and
    // the title. The dialog's scroll offset is read from its view only while the dialog is
    // showing.
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds the player service with a START intent and the cache service, each only if not already
    // bound or binding. It then registers the three local receivers and syncs the controls.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START",
          null, Radio242311.this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The return value records whether the bind was accepted, so onStop knows to unbind even
      // before a connection arrives.
      cacheStarting = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Audio receiver
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Radio242311.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Set ringtone receiver
    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new Radio242311.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new Radio242311.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Uses whatever service reference is held now; onServiceConnected syncs again once the binding
    // is delivered.
    syncPlayerUi();
  }



  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving, and stops the cache pass.
    // It releases both bindings and all receivers, and resets view caches and blinking so onStart
    // begins clean.
    super.onStop();

    if (playlistExpandable && !Radio242311_PlaylistManager
        .isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound || cacheStarting) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarting = false;
    }

    // Audio receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so they are looked up again, and the next sync rewrites the
    // title.
    trackTitleView = null;
    seekBar = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        // The time view is made visible so a stopped blink cannot leave it hidden.
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background other than -1 colors the controls bar. The text color, with -1 meaning the
    // theme default, goes to applyToolbarTheme.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout mediaControl = (LinearLayout) this.findViewById(
          R.id.music_controls);
      if (null != mediaControl) {
        mediaControl.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * True for a non-null uri that differs from lastBadUrl; null gives false.
   */
  private boolean isNewUrl(String fromUri) {
    return fromUri != null && !fromUri.equals(lastBadUrl);
  }

  /**
   * Ends a lookup by clearing the task and pending item at once. On the handler's thread it then
   * removes the progress dialog, fills the trackInfo fields and shows dialog 2.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
    trackInfoTask = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Empty info is found by comparing references with StreamInfo.empty(), not by content.
          // Artist, album and year are always blanked, which hides those sections in
          // onPrepareDialog.
          if (trackInfo == null || trackInfo == StreamInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          } else {
            String newLine = System.getProperty("line.separator");

            String title = audioItem.title;
            // Example: item title "Radio" with song title "Song" gives "Radio", two line
            // separators, then "Song". An empty song title leaves the item title alone.
            if (trackInfo.getSongTitle().length() > 0) {
              title += newLine + newLine + trackInfo.getSongTitle();
            }

            trackInfoTitle = title;

            String onlineText = getString(trackInfo.online
                != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline);
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, bitrate.
            String shoutcast = onlineText
                + newLine + getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners,
              trackInfo.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners,
              trackInfo.maxListeners)
                + newLine + getString(R.string.metadata_bitrate,
              trackInfo.bitrate);

            trackInfoShoutcast = shoutcast;
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(audioItem.uri);
        }
      });
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one and
   * goes to the service, a failed load starts an expansion, and an expansion error hides refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist, before it is replaced: the service receives the new
        // playlist only if it had none or was playing a matching one.
        boolean autoPlay = false;
        if (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist))) {
          autoPlay = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read while the old playlist is still set, so its shuffle order carries over; repeat is
        // reset to OFF.
        Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

        Playlist receivedPlaylist = Radio242311_PlaylistManager.getPlaylist();
        if (receivedPlaylist != null) {
          playlist = receivedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistOrder;

          showTrackInfoPlaylistSwitch(playlist);
          refreshPlaylistAdapter();

          // The loaded playlist is written back through the manager right away.
          savePlaylist();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlayerUi();
          if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Expansion follows the same steps as loading, without the immediate save.
        boolean autoPlay = false;
        if (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist))) {
          autoPlay = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

        Playlist expandedPlaylist = Radio242311_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistOrder;

          showTrackInfoPlaylistSwitch(playlist);
          refreshPlaylistAdapter();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      } else if ("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.mivorio.dev666623.app848985.Radio242311.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the UI, by
        // hiding refresh progress.
        String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Player broadcasts are applied only while the service plays this screen's playlist.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent
            .getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
        intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);

        // Preparing shows the title and pause button and resets the time. Stopped resets time and
        // seek bar and blanks the title unless it reads no_track. Playing syncs and starts the
        // progress loop, and Paused starts blinking. The list is redrawn after any state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if (statusText != null) {
              if (!statusText
                  .equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          case Playing:
            syncPlayerUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The seek position defaults to 0 when the extra is missing.
          int position = intent
              .getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent
              .getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String description = intent
            .getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, non-empty text blanks the title
        // unless the title already reads no_track.
        if (null == description || 0 == description.length()) {
          description = getString(R.string.no_track);
        } else if (null != audioService
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && null != statusText
            && !statusText.equals(getString(R.string.no_track))) {
          description = "";
        }
        setTrackTitle(description);
      } else if (!"com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
        String description = intent
            .getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
        if (description != null) {
          setTrackTitle(description);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's per-track state with the playlist on a background thread,
   * reading the playlist and both service fields from there. It records whether anything changed
   * so onPostExecute can redraw the list once.
   */
  final class CacheSyncTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = playlist;
      boolean changed = false;

      if (currentPlaylist != null && audioCacheService != null) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        AudioService service = audioService;
        if (service != null) {
          // When the service plays another playlist, no row counts as playing, and any PLAYING or
          // STREAMING state on a tracked row is reset to STOPPED.
          boolean isMyPlaylist = currentPlaylist.matches(service.getPlaylist());

          AudioItem audioItem = isMyPlaylist
              ? service.getCurrentItem() : AudioItem.empty();

          int size = currentPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem currentItem = currentPlaylist.getItem(i);
            if (currentItem != null) {
              String track = currentItem.uri;
              boolean isPlayingItem = currentItem.isSameAs(audioItem);
              if (audioCacheService.isTracked(track)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(track);

                // Example: a row marked available becomes unavailable if its file is missing or
                // caching is off. A DOWNLOADED row not marked available becomes available if its
                // file exists, and otherwise drops to NONE.
                if (cacheItem.available) {
                  if (!(cacheEnabled && isCachedFile(cacheItem.path))) {
                    audioCacheService.setAvailable(track, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && isCachedFile(cacheItem.path)) {
                    audioCacheService.setAvailable(track, true);
                  } else {
                    audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued rows start downloading only with auto-download on, and only for
                // downloadable, non-live items.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                    audioCacheService.startDownload(currentItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) && (!isMyPlaylist || !isPlayingItem)) {
                  audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The playing row's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused.
              if (isMyPlaylist && isPlayingItem) {
                if (service.isPlaying()) {
                  if (service.isStreaming()) {
                    audioCacheService.setStatus(track, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheService.setStatus(track, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (service.isPaused()) {
                  audioCacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the availability pass runs, and rows that are already
          // consistent are skipped with continue.
          int size = currentPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem currentItem = currentPlaylist.getItem(i);
            if (currentItem != null) {
              String track = currentItem.uri;
              if (audioCacheService.isTracked(track)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(track);

                if (cacheItem.available) {
                  if (cacheEnabled && isCachedFile(cacheItem.path)) {
                    continue;
                  }
                  audioCacheService.setAvailable(track, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && isCachedFile(cacheItem.path)) {
                    audioCacheService.setAvailable(track, true);
                  } else {
                    audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
