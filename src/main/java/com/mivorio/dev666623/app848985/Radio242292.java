/*
 * Runs a radio and playlist screen. It builds or loads a Playlist of AudioItems, shows it in a
 * RecyclerView through PlaylistAdapter, and turns play, pause, stop, previous and next into
 * intents started on AudioService. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves, unbinds and unregisters them again. Playlist
 * loading, expansion and saving are requests to Radio242292_PlaylistManager, which passes
 * playlists through its static shared slot and reports back by broadcast to
 * PlaylistManagerReceiver. Item context menus lead to ringtone setting behind permission checks,
 * sharing, cache download or delete, and a track info dialog filled by background metadata tasks.
 */
package com.mivorio.dev666623.app848985;

import android.Manifest;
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
 * Serves as the click listener for the control buttons and as the adapter's item click and context
 * menu listener, so PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu with
 * list positions.
 */
public class Radio242292 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These three values are both the type that setSoundWithPermission switches on and the request
	 * code passed to requestPermissions, which lets onRequestPermissionsResult map a result back
	 * to a RingtoneManager type without extra state.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches only this code
	 * to resume a sound request that was waiting on that grant.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
	 * the progress dialog starts a metadata lookup, and showTrackInfo swaps it for the info dialog
	 * when the result arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Shared preferences file for PLAYLIST_MODE and REPEAT_MODE. The list position, current track
	 * and player state go to getPreferences instead, a separate per-activity file.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev666623.app848985.AudioActivity";

	/**
	 * START_ACTION goes on the bind intent in onStart; PLAY_ACTION goes on the PendingIntent that
	 * startAutoPlayDownload hands to the cache service.
	 */
	private final static String START_ACTION = "com.mivorio.dev666623.app848985.audio.action.START";
	private final static String PLAY_ACTION = "com.mivorio.dev666623.app848985.audio.action.PLAY";

	/**
	 * Local broadcasts that AudioServiceReceiver is registered for in onStart; each is handled
	 * only while the service plays this activity's playlist.
	 */
	private final static String BROADCAST_STATE_CHANGED = "com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED";
	private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String BROADCAST_POSITION_CHANGED = "com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED";
	private final static String BROADCAST_TRACK_CHANGED = "com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev666623.app848985.broadcast.ERROR";

	/**
	 * Extra keys put on service intents and read back from broadcasts in this class; a key string
	 * changed on one side alone would make the other side read null or defaults.
	 */
	private static final String K_STATE = "com.mivorio.dev666623.app848985.extra.STATE";
	private static final String K_ERROR_MESSAGE = "com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE";
	private static final String K_TRACK_INDEX = "com.mivorio.dev666623.app848985.extra.TRACK_INDEX";
	private static final String K_PLAYER_TYPE = "com.mivorio.dev666623.app848985.extra.PLAYER_TYPE";
	private static final String K_SEEK_POSITION = "com.mivorio.dev666623.app848985.extra.SEEK_POSITION";
	private static final String K_NOW_PLAYING_TEXT = "com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT";
	private static final String K_PLAYLIST_ID = "com.mivorio.dev666623.app848985.extra.PLAYLIST_ID";
	private static final String K_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String K_TITLE = "com.mivorio.dev666623.app848985.extra.TITLE";
	private static final String K_PLAYLIST_LOAD_INTENT = "com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT";
	private static final String K_FROM_URI = "com.mivorio.dev666623.app848985.extra.FROM_URI";
	private static final String K_AUTOPLAY = "com.mivorio.dev666623.app848985.extra.AUTOPLAY";
	private static final String K_AUTOPLAY_INTENT = "com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT";

	/**
	 * Used only when audioCacheService isn't bound, to start AudioCacheService with a download or
	 * delete request instead of calling it directly.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev666623.app848985.AudioCache.action.DELETE";

	/**
	 * Extras for the SetRingtoneService intent built in setSound, and the two broadcasts
	 * SetRingtoneReceiver is registered for.
	 */
	private static final String K_AUDIO_FOLDER = "com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER";
	private static final String K_AUDIO_ITEM = "com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM";
	private static final String K_RINGTONE_TYPE = "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR";

	/**
	 * LOAD is sent by loadPlaylist, EXPAND by expandPlaylist and SAVE by savePlaylist; each is a
	 * startService request to Radio242292_PlaylistManager.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.action.SAVE";

	/**
	 * The four resource ids name parallel arrays of files, titles, descriptions and track types,
	 * so index i in each describes the same track. K_MAX_AGE_MILLISECS goes with LOAD, and
	 * K_STATUS carries a PlaylistStatus name on error broadcasts.
	 */
	private static final String K_FILES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID";
	private static final String K_TITLES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID";
	private static final String K_DESCRIPTIONS_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String K_TRACK_TYPES_RES_ID = "com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String K_FILENAME = "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME";
	private static final String K_SAVE_AFTER_EXPANDING = "com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String K_MAX_AGE_MILLISECS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String K_STATUS = "com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS";

	/**
	 * Outcomes that PlaylistManagerReceiver handles: LOADED and EXPANDED install the shared
	 * playlist, NOT_LOADED falls back to expansion, SAVED is ignored, ERROR may stop the refresh
	 * spinner.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev666623.app848985.Radio242292.PlaylistManager.broadcast.ERROR";

	/**
	 * PODCAST_FILES is the playlist file for load, expand and save; CACHE_FOLDER and HASH_MAP_FILE
	 * are handed to the cache service when it binds.
	 */
	private static final String PODCAST_FILES = "Radio242292_playlist.json";
	private static final String CACHE_FOLDER = "Radio242292_cache.dat";
	private static final String HASH_MAP_FILE = "audio_cache.dat";

	private static boolean enabled = true;

	/**
	 * Static helper shared by all instances; here it is used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper libraryHelper = new ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are written to the saved-state bundle and read back
	 * in onCreate, so a recreated activity redraws the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown and cleared when a
	 * result or failure arrives. A restored non-null value makes onCreate ask for a load with zero
	 * maximum age.
	 */
	AudioItem pendingItem;
	MetadataTask currentTask;
	/**
	 * Stream path whose last metadata lookup failed with code -3 or -1; a live stream with this
	 * same path skips the lookup and gets empty info.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean needRefresh;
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
	 * -1 means the app label resource hasn't been resolved yet; onCreate fills it once.
	 */
	int appLabelId = -1;
	/**
	 * Hold the sound type and list position while a permission dialog or the write-settings screen
	 * is open; -1 in both means nothing is pending, and the result handlers reset them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * themeColor is what the control views are tinted with; activeThemeColor is themeColor tinted
	 * for the toolbar theme when one resolves.
	 */
	private int themeColor = 0xDFFFFFFF;  /* White at ~87% opacity */
	private int activeThemeColor = 0xDFFFFFFF;  /* White at ~87% opacity */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blink cycle: the next tick shows the time view when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track to start from the "AutoPlayTrack" launch extra; -1 means none, and it is reset to -1
	 * once consumed.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Connects to AudioService and reconciles playlists: if the service already holds a matching
	 * playlist, this activity adopts that instance; if it holds none, it receives ours. Pending
	 * autoplay is then run once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a holder whose get() can give null, which the
			// null checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			// Called only after audioService is set, because updatePlaybackUi reads the service
			// state.
			updatePlaybackUi();

			// A service paused on this playlist resumes the time blink so the paused state stays
			// visible after rebinding.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					// A matching service playlist replaces ours here and in the adapter, so both
					// share one object and its current index and state.
					if (playlist.matches(existingPlaylist)) {
						// Take over the service's playlist
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				} else {
					// Hand our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay must not interrupt the user: it is allowed when the service is stopped,
				// or paused on a playlist that doesn't match ours. Paused on this same playlist
				// gives false, so a paused track is left alone.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index takes priority over the generic flag and clears
				// both, so a later refreshList can't start playback a second time.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				// Generic autoplay from a fresh launch plays the first track, then the flag is
				// dropped whether or not playback started.
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService and then launches CacheSyncTask, which reads the cache state
	 * this callback sets up.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			// Map file and cache folder are given to the service before the sync task starts, so
			// its queries run after both calls.
			audioCacheService.setCurrentFile(HASH_MAP_FILE);

			audioCacheService.prefetchCache(CACHE_FOLDER);
			// A new task per connection; onStop cancels it and clears the field.
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio242292.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheHelper is dropped with the connection so no stale helper outlives it.
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the elapsed time view between visible and invisible; stopBlinking restores
	 * VISIBLE so a stopped blink never leaves the time hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second and reposts itself only while the service is
	 * playing, so polling ends on its own after pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means no position yet, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then whichever of artist, album and year are non-empty,
	 * comma-separated in parentheses, then the path when the item has a shareable URL. For
	 * example, title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". Without a
	 * title, only the path is used. A non-empty result is wrapped in R.string.listening_to; an
	 * empty one gives "".
	 */
	private String getListeningText(AudioItem audioItem) {

		String listeningTo = "";

		if (audioItem != null) {
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {

				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					listeningTo = trackName + " (";
					if (hasArtist) {
						listeningTo += artistName;
						if (hasAlbum) {
							listeningTo += ", ";
							listeningTo += albumName;
						}
						if (hasYear) {
							listeningTo += ", ";
							listeningTo += year;
						}
					} else if (hasAlbum) {
						listeningTo += albumName;
						if (hasYear) {
							listeningTo += ", ";
							listeningTo += year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				} else {
					listeningTo = trackName;
				}

				// The path is appended only to a titled item; an item without a title already used
				// its path as the whole text below.
				if (audioItem.hasShareableUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += audioItem.uri;
				}
			} else {
				String filePath = audioItem.uri;
				if (filePath != null && filePath.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}

		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Sets the track at {@code position} as a sound of {@code type},
	 * requesting the storage permission first if it is missing.
	 */
	private void setSoundWithPermission(int type, int position) {

		// Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
		// can all find the request after control leaves this method.
		pendingRequestType = type;
		pendingRequestCode = position;

		// Check if we have write permission
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
				Radio242292.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
					Radio242292.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog shows only when the system suggests it, typically after an
			// earlier denial; its OK button sends the same request with pendingRequestType as
			// code, and a direct request below uses type, the same value.
			if (shouldExplain) {

				// Explain why permission is needed and get permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ok pressed
										ActivityCompat.requestPermissions(Radio242292.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancelled
										pendingRequestType = -1;
										pendingRequestCode = -1;
										break;
									default:
										pendingRequestType = -1;
										pendingRequestCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingRequestCode = -1;
							}
						});

			} else {

				// Request permission from user
				ActivityCompat.requestPermissions(
						Radio242292.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

			}
		} else {
			// We already have permission
			switch (type) {
				// Permission already held, so the sound is set at once and the pending pair is
				// cleared, since no callback will follow; an unknown type does nothing.
				case REQUEST_SET_RINGTONE:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. timeAgo is the maximum accepted
	 * age in milliseconds, 0 when onCreate restores a track info lookup and 86,400,000 (one day)
	 * otherwise; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long timeAgo) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio242292_PlaylistManager.class);
		intent.putExtra(K_FILENAME, PODCAST_FILES);

		intent.putExtra(K_MAX_AGE_MILLISECS, timeAgo);

		startService(intent);
	}

	/**
	 * Ends a metadata lookup: the task and pending item are cleared at once, and the dialog swap
	 * is posted to handler so it runs on the main thread's queue.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The managed progress dialog is removed, not only dismissed, before the info
					// dialog is filled and shown; trackInfoScrollY starts at 0 for a new result.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfoText(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which may be
	 * different objects, then stores it under PLAYLIST_MODE. Menu callers pass a null message, so
	 * only the shuffle button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode to, String message) {
		if (playlist != null) {
			playlist.shuffleMode = to;
		}
		Playlist mediaPlaylist = null;
		if (audioService != null) {
			mediaPlaylist = audioService.getPlaylist();
		}
		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = to;
		}

		// commit writes synchronously, so the mode is on disk before the toast appears.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", to.name());
				// Commit the edits!
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode
	 * rather than by writing its playlist field.
	 */
	private void setRepeatMode(Playlist.RepeatMode to, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(to);
		}
		if (playlist != null) {
			playlist.repeatMode = to;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", to.name());
				// Commit the edits!
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. Artist, album and year are always cleared, so
	 * those sections stay hidden. Server lines are added only when info is neither null nor the
	 * StreamInfo.empty() instance, which is compared by reference. A serverStatus of 0 reads as
	 * offline.
	 */
	private void setTrackInfoText(AudioItem item, StreamInfo info) {

		String shoutcast = "";

		if (info == null || info == StreamInfo.empty()) {
			trackInfoTitle = item.title;
		} else {
			// Platform line separator; the title gets a blank line between the item title and the
			// stream's song title.
			String endl = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + endl + endl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines in order: online or offline, current and unique listeners, peak, maximum
			// and bitrate, each formatted by its string resource.
			shoutcast =
					getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
							getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show rationale dialog before we request a permission
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause instead of play only when force is true and the service plays this playlist;
	 * force false always shows play. Both buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean force) {
		boolean isPlaying = (force && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the cache service is bound, the path is non-empty and a file exists at the cache
	 * path the service reports for it; a null or empty path always gives false.
	 */
	private boolean isCached(String fromUri) {
		return (audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File(audioCacheService.getCachedPath(fromUri)).exists());
	}

	/**
	 * True only for a non-null path that differs from lastBadUrl.
	 */
	private boolean isNewUrl(String toCheck) {
		return (toCheck != null && !toCheck.equals(lastBadUrl));
	}

	/**
	 * Requests permission to write system settings.  This is a permission that
	 * cannot be granted in the manifest but must be requested at run time.
	 */
	private void requestWriteSettingsPermission(int type, int position) {

		// Stored before the dialog so onActivityResult can rerun the request after the user
		// returns from the settings screen.
		pendingRequestType = type;
		pendingRequestCode = position;

		// Explain why permission is needed and get permission
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ok pressed
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app; the
								// result comes back to onActivityResult under
								// REQUEST_WRITE_SETTINGS.
								intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancelled
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestCode = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the service without losing its place. When the service
	 * holds a different but matching instance, its current index is carried over; a service
	 * playlist that doesn't match is left untouched and nothing is handed over.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist latestPlaylist = audioService.getPlaylist();
			if (latestPlaylist != null) {
				if (!latestPlaylist.equals(playlist)) {
					if (!latestPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's own index is kept when it still points at the playing
					// item. For example, index 3 on the playing item reuses 3; an index of -1 or
					// one on another item falls through to a search.
					int currentIndex = latestPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(latestPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Find the item the service is playing in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index outside the new list, including -1 from a failed search, leaves the
					// new list's current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Player state is copied whenever the service has a playlist, including when it
				// already holds this same instance.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service has no playlist or a matching one; the new playlist becomes
			// the service's.
			audioService.setPlaylist(newPlaylist);

			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the text shown instead of
	 * queuing separate toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Apply or set and then apply the theme color
	 */
	private void applyThemeColor(int color) {
		// -1 means derive from the toolbar theme: its primary color is used when the theme
		// attribute resolves, otherwise the previous themeColor stays. -1 is also opaque white
		// (0xFFFFFFFF), so a white textColor from onToolbarSwatchReady takes this path too.
		if (color == -1) {
			int selectedTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (selectedTheme != 0) {
				color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, selectedTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// Each control view below is optional in the layout and skipped when absent.
		activeThemeColor = themeColor;

		// Adjust color for toolbar theme if applicable
		int selectedTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (selectedTheme != 0) {
			activeThemeColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, selectedTheme), themeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item isn't a live stream and, for ringtones only, the device has telephony. Each failure
	 * shows a long toast naming the reason, and the work goes to SetRingtoneService with the item,
	 * playlist folder and RingtoneManager type.
	 */
	private void setSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone needs it.
						if (hasPhoneService() || !(type == RingtoneManager.TYPE_RINGTONE)) {
							// Set the sound in a background service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(K_AUDIO_ITEM, item);
							intent.putExtra(K_AUDIO_FOLDER, playlist.folder);
							intent.putExtra(K_RINGTONE_TYPE, type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Can't write to external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop doesn't clear this one.
	 */
	private void setTimeText(String trackTimeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(trackTimeText);
		}
	}

	/**
	 * Selects the position in the local playlist and, when the adapter has that item and the
	 * service exists, hands the playlist to the service and sends its play action with the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(K_TRACK_INDEX, position);
			startService(intent);
			// Cleared so the next updatePlaybackUi fetches the new now-playing title.
			trackTitleView = null;
			// Without a live binding the same intent is also bound, and the connection callback
			// refreshes the UI instead of this method.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText mirrors the label so onSaveInstanceState can restore it after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Gives "radio_event"; callers discard it along with the analytics title.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a base playlist with this screen's storage name and modes but no resource tracks,
	 * publishes it in the manager's shared slot, then asks the manager to expand it from the four
	 * resource arrays and save it to PODCAST_FILES.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio242292_PlaylistManager.class);

		// Shuffle comes from getDefaultShuffleMode; repeat is always OFF for an expanded playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageName = "Radio242292/radio_playlist_848985_666623_242292";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getDefaultShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerName = getClass().getName();

		// Base playlist for the manager to expand
		Radio242292_PlaylistManager.setSharedPlaylist(expander.build());

		// The shared playlist was set just above, so it is in place before this request is sent.
		intent.putExtra(K_FILES_RES_ID, R.array.Radio242292_track_files);
		intent.putExtra(K_TITLES_RES_ID, R.array.Radio242292_track_titles);
		intent.putExtra(K_DESCRIPTIONS_RES_ID, R.array.Radio242292_track_descriptions);
		intent.putExtra(K_TRACK_TYPES_RES_ID, R.array.Radio242292_track_types);
		intent.putExtra(K_FILENAME, PODCAST_FILES);

		intent.putExtra(K_SAVE_AFTER_EXPANDING, true);

		startService(intent);

		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or in onStop.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, restores the scroll
	 * position saved as listIndex, then runs any pending autoplay when the service is available.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Radio242292.this, Radio242292.this, Radio242292.this, playlist, R.layout.audio_list_row_radio242292);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex defaults to 0, so a first launch starts at the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int pos = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Autoplay follows the same rule as the connection callback: an explicit index first, else
		// track 0 when autoPlayPending, each only when the service is stopped or paused on another
		// playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
			} else {
				// Nothing pending, so the flag is left as is.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Priority: the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultShuffleMode() {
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
	 * Remembers the list position, and the current track and player state.
	 */
	private void savePreferences() {

		if (layoutManager != null) {
			// -1 when no row is fully visible, for example with an empty list; stored as 0 so
			// refreshList scrolls to the top.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						// Also remember track and track state
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the edits!
					editor.commit();
				}
			}
		}
	}

	/**
	 * Guard used before reacting to service state: false while the service or the playlist is
	 * missing, or when the service holds a playlist that doesn't match ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Restores visibility on stop, so a blink caught in its hidden phase doesn't leave the time
	 * invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Check if we may modify system settings
	 *
	 * @return true if granted to modify system settings
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions have no separate grant, so
		// true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Whether the device has telephony, i.e. a phone type other than none.
	 *
	 * @return true if the device is a phone, false if not.
	 */
	private boolean hasPhoneService() {
		// Defaults to true, so a device whose telephony service can't be obtained is treated as a
		// phone.
		boolean hasPhoneService = true;
		TelephonyManager tm =
				(TelephonyManager)
						getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	// Show the refresh progress in the action bar
	private void startRefreshProgress() {
		// With the menu item present the spinner shows at once and the flag is cleared; without it
		// the flag is set, and onCreateOptionsMenu starts the spinner once the item exists.
		boolean defer = (refreshItem != null);
		if (defer) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		refreshInProgress = !defer;
	}

	/**
	 * Resets seek bar and time text to zero, looking the seek bar up if it was cleared by onStop.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Remove the refresh progress
	private void stopRefreshProgress() {
		// The flag is cleared too, so a recreated menu doesn't restart the spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service plays this playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {

				// The title is fetched only when trackTitleView is null, after playTrack or onStop
				// cleared it, so a title set by a broadcast isn't overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Starts the once-per-second progress poll while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist in the manager's shared slot, then requests a save to
	 * PODCAST_FILES; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio242292_PlaylistManager.class);
		intent.putExtra(K_FILENAME, PODCAST_FILES);

		// Store latest data
		Radio242292_PlaylistManager.setSharedPlaylist(playlist);

		// Sent after the shared slot is set, so the request goes out with the latest playlist
		// already in place.
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Builds a PendingIntent that starts AudioService's play action on this track, then passes it
	 * with the download request for the track's path. Returns false with a toast only when
	 * PendingIntent creation yields null.
	 */
	private boolean startAutoPlayDownload(AudioItem mediaTrack, int position) {

		// Separate codes from IdGenerator.nextId() keep the two PendingIntents apart, because a
		// PendingIntent with an equal intent and request code would be reused.
		int requestCode = IdGenerator.nextId();
		Playlist currentPlaylist = playlist;
		String title = mediaTrack.title;

		// The play intent carries the index, player type, playlist id, manager action prefix and,
		// when non-empty, the title.
		Intent intent = new Intent(PLAY_ACTION, null, this, AudioService.class);
		intent.putExtra(K_TRACK_INDEX, position);
		intent.putExtra(K_PLAYER_TYPE, 3);
		if (currentPlaylist != null) {
			intent.putExtra(K_PLAYLIST_ID, currentPlaylist.id);
		}
		intent.putExtra(K_PLAYLIST_MANAGER_PREFIX, Radio242292_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra(K_TITLE, title);
		}

		// A nested PendingIntent for a playlist load request rides inside the play intent.
		Intent loadIntent = Radio242292_PlaylistManager.createLoadIntent(this, PODCAST_FILES);

		intent.putExtra(K_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

		if (pendingIntent != null) {
			// A bound cache service is called directly; otherwise AudioCacheService is started
			// with the path, the autoplay flag and the PendingIntent.
			if (audioCacheService != null) {
				audioCacheService.download(mediaTrack.uri, false, true, pendingIntent);
			} else {
				Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra(K_FROM_URI, mediaTrack.uri);
				cacheIntent.putExtra(K_AUTOPLAY, true);
				cacheIntent.putExtra(K_AUTOPLAY_INTENT, pendingIntent);
				startService(cacheIntent);
			}
			return true;
		}
		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		return false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id picks the action and the item id carries the list position;
	 * onContextItemSelected decodes both. An invalid position or missing playlist gives an empty
	 * menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens track info; it is added only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, unlike notification and alarm.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio242292_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return libraryHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handle the result of the write settings request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled here. On grant setSoundWithPermission
		// reruns and may still ask for storage permission; on denial the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission was just granted by user
				if (pendingRequestType != -1 && pendingRequestCode != -1) {
					setSoundWithPermission(pendingRequestType, pendingRequestCode);
				}
			} else {
				// User denied permission
				pendingRequestType = -1;
				pendingRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Intent intent;
		int id = v.getId();
		// Play hands the local playlist to the service and starts its current index, 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, Radio242292.this, audioService.getClass());
				intent.putExtra(K_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra(K_PLAYER_TYPE, 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, Radio242292.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service when it plays this playlist; otherwise they only
			// move the local selection and redraw the list, without playing.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, Radio242292.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, Radio242292.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes based on the effective mode from
			// getDefaultShuffleMode.
			if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}

	}

	/**
	 * The group id picks the action and the item id is the list position set in
	 * onCreateItemContextMenu. Most cases return true directly; only case 11 on success and cases
	 * 14 and 15 break out to the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// -1 isn't a list position, so the item belongs to another menu and goes to the
		// superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// Write-settings is checked first; setSoundWithPermission then checks storage
				// permission. An entry whose flag is off still consumes the click.
				if (ringtoneAllowed) {
					// Check if we have write permission
					if (canWriteSettings()) {
						// We already have permission
						setSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				return true;
			case 2:
				if (notificationSoundAllowed) {
					// Check if we have write permission
					if (canWriteSettings()) {
						// We already have permission
						setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				return true;
			case 3:
				if (alarmSoundAllowed) {
					// Check if we have write permission
					if (canWriteSettings()) {
						// We already have permission
						setSoundWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				return true;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						// The share text comes from getListeningText, with a generic text naming
						// the app when the item yields nothing.
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							String listeningTo = getListeningText(shareItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 6:
				if (playlist != null) {
					final AudioItem infoItem = playlist.getItem(itemId);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// onPrepareDialog reads pendingItem when the progress dialog is shown and
						// starts the lookup from it.
						pendingItem = infoItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(itemId);
					// Only cacheable, non-live items are downloaded, with the PendingIntent built
					// by startAutoPlayDownload.
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						if (startAutoPlayDownload(downloadItem, itemId)) {
							break;
						}
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						// Plain download without autoplay: direct call when bound, else a DOWNLOAD
						// intent with K_AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.startDownload(downloadItem.uri);
						} else {
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra(K_FROM_URI, downloadItem.uri);
							intent.putExtra(K_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				// Cancel needs the bound cache service; without it the click is consumed and
				// nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem cancelItem = playlist.getItem(itemId);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				return true;
			// Both 14 and 15 play the item, then fall through to the analytics calls.
			case 14:
			case 15:
				playTrack(itemId);
				break;
			case 16:
				// Pause (16) and stop (17) act only when the service plays this playlist and this
				// position is its current track.
				boolean playing = false;
				if (audioService != null && playlist != null) {
					Playlist latestPlaylist = audioService.getPlaylist();
					playing = (playlist.matches(latestPlaylist) && playlist.isCurrentIndex(itemId));
				}
				if (playing) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				boolean playing1 = false;
				if (audioService != null && playlist != null) {
					Playlist latestPlaylist = audioService.getPlaylist();
					playing1 = (playlist.matches(latestPlaylist) && playlist.isCurrentIndex(itemId));
				}
				if (playing1) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:
				// Resets the cached playback progress to 0, stopping playback first when this is
				// the playing track, then redraws the list.
				boolean updateAudioCache = false;
				if (audioService != null && playlist != null) {
					Playlist latestPlaylist = audioService.getPlaylist();
					if (playlist.matches(latestPlaylist) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						updateAudioCache = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						updateAudioCache = true;
					}
					if (updateAudioCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file through the bound service, or by starting the cache service
			// with a DELETE intent.
			case 19:
				if (playlist != null) {
					final AudioItem deleteItem = playlist.getItem(itemId);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent intent = new Intent(ACTION_CACHE_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra(K_FROM_URI, deleteItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only from cases that break instead of returning.
		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Sets up views, restores saved state, decides on autoplay and starts or builds the playlist.
	 * Controls are inflated before the buttons are looked up, and the recycler gets its layout
	 * manager before refreshList can use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio242292_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		// The recycler is expected in the layout; every later list call relies on this field.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the value is kept after a first resolution.
		if (appLabelId == -1) {
			appLabelId = ThemeColors.appLabelRes(this);
		}

		// Set when a track info lookup was in flight at save time; it only forces an immediate
		// load below.
		boolean autoStart = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				autoStart = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored as "start the spinner once the menu is ready", which onCreateOptionsMenu
			// acts on.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();

		boolean fromNotification = false;
		if (startIntent != null) {
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		boolean isRestoring = (savedInstanceState != null);
		// Autoplay runs only on a fresh launch that isn't from a notification; a recreated
		// activity or a notification tap leaves playback as it is.
		autoPlayPending = (!isRestoring && !fromNotification);

		// With the manager idle, either a stored playlist is requested or one is built at once
		// from resources; while it is busy, no new request is sent here.
		if (!Radio242292_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist shows the refresh item and requests a load; its result
			// arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242292_track_types, R.array.Radio242292_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload at once when a track info dialog is being restored, else accept a playlist up to a day old
				long timeAgo = (showingTrackInfo || autoStart) ? 0 : (24 * 60 * 60 * 1000);
				loadPlaylist(timeAgo);
			} else {
				// Build local-only playlist from resource files
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The local playlist needs no manager round trip, so it is installed and shown
				// right away.
				expander.storageName = "Radio242292/radio_playlist_848985_666623_242292";
				expander = expander.withResources(this, R.array.Radio242292_track_files, R.array.Radio242292_track_titles, R.array.Radio242292_track_descriptions, R.array.Radio242292_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getDefaultShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerName = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		} else {
			// Manager busy: a fresh start computes the flags here, while a restored instance keeps
			// its saved ones. The spinner resumes if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242292_track_types, R.array.Radio242292_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio242292_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Allow access to volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(Radio242292.this, ll);

		// The display rotation at creation is kept in rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 derives the control color from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyThemeColor(-1);
	}

	/**
	 * The info dialog inflates trackInfoView for onPrepareDialog to fill; OK or cancel clears
	 * showingTrackInfo so it isn't restored. Cancelling the progress dialog cancels a running
	 * lookup and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no running task, cancel leaves the dialog state as it is.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the bar with an icon only when showShareAction is set;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item exists only when needRefresh; a deferred spinner starts now that the
		// item can show it.
		if (needRefresh) {
			// Allow menu item to update progress.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass finishes the menu and decides its visibility.
		boolean visible = super.onCreateOptionsMenu(inflater, menu, false);
		return visible;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a pending metadata lookup and stops the blink timer so neither keeps calling into
	 * this activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean intercepted = true;
		switch (itemId) {
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// A manual refresh reruns the full expansion; savePreferences first keeps the list
			// position.
			case R.id.refresh:
				// Save state before the playlist is expanded again
				savePreferences();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					intercepted = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					intercepted = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					intercepted = false;
				}
				break;
			case R.id.share:
				String listeningTo = "";
				// Share text: the service's now-playing text, skipping the no_track placeholder,
				// plus a shareable path; else the local current item; else a generic text with the
				// app name.
				if (audioService != null && audioService.hasTrack()) {
					String audioText = audioService.getNowPlayingText();
					if (audioText != null && audioText.length() > 0 && !audioText.equals(this.getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, audioText);
					}
					AudioItem shareItem = audioService.getCurrentItem();

					if (shareItem != null && shareItem.hasShareableUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}

						listeningTo += shareItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = getListeningText(playlist.getCurrentItem());
				}

				// Example: nothing playing and no current item gives listening_to formatted with
				// the app's name.
				listeningTo = (listeningTo.length() > 0 ? listeningTo : getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId)));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				intercepted = false;
				break;
		}
		// Unhandled ids go to the superclass, and its result is returned.
		if (!intercepted) {
			// If we didn't handle it, let our parent handle it.
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves list position, current track and player state each time the activity leaves the
		// foreground.
		savePreferences();
		retained = false;
	}

	/**
	 * Runs each time a managed dialog is shown, filling the info dialog or starting the lookup
	 * behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section after the title (artist, album, year, server lines, description) is
			// shown only with non-empty text; otherwise its heading, divider and text are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title falls back to track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean setArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (setArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean setAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (setAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean setYear = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (setYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean setShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (setShoutcast) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean setDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (setDescription) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new text is
							// laid out.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The lookup depends on the item: live streams use MetadataTask2, assets read an
			// AssetFileDescriptor, everything else goes through StreamInfoTask.
			final AudioItem mediaTrack = pendingItem;
			if (mediaTrack != null) {
				if (mediaTrack.type.isLiveStream()) {
					// A live stream whose path matches lastBadUrl gets empty info at once,
					// without a lookup.
					if (isNewUrl(mediaTrack.uri)) {
						pendingItem = mediaTrack;
						// The result listener holds this activity and the item and forwards to
						// showTrackInfo or records a failed path.
						MetadataTask2 metadataTask = new MetadataTask2(new MetadataResultListener(this, mediaTrack));
						currentTask = metadataTask;
						metadataTask.execute(new String[]{mediaTrack.uri});
						return;
					}
					showTrackInfo(mediaTrack, StreamInfo.empty());
					return;
				}
				// Show track
				pendingItem = mediaTrack;

				InfoCallback listener = new TrackInfoReceiver(this, mediaTrack);
				// Assets open relative to the playlist folder.
				if (mediaTrack.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					currentTask = assetTask;
					try {
						String filePath = mediaTrack.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						// For example, folder "music" and path "a.mp3" open "music/a.mp3"; a null
						// or empty folder opens the path alone.
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							filePath = playlistFolder + "/" + filePath;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						return;
					} catch (IOException e) {
						// A missing asset clears the lookup state and posts the no-info runnable
						// instead of leaving the progress dialog waiting.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new NoTrackInfoRunnable(this, mediaTrack));
						}
						return;
					}
				}
				StreamInfoTask fileTask = new StreamInfoTask(listener);
				currentTask = fileTask;
				fileTask.execute(new String[]{mediaTrack.uri});
			} else if (handler != null) {
				// With no pending item the failure runnable is posted.
				handler.post(new TrackInfoFailedRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the sound type constants, so the stored position is used with the
	 * matching RingtoneManager type when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared on every outcome, including denial and unknown codes.
		pendingRequestType = -1;
		pendingRequestCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists act here: an EXPANDED status reruns the expansion, a SAVED one
		// reloads a copy up to one day old (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio242292_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	/**
	 * Marks a configuration-change restart; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup, dialog and progress state for onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// nothing is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved as "start the spinner when the menu is ready", which onCreate restores.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The binding flags prevent a second bind while one is in flight; onStop resets them.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(START_ACTION, null, this, AudioService.class);
			intent.putExtra(K_PLAYER_TYPE, 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding ends in cacheConnection, which launches CacheSyncTask.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop nulls each receiver, so every start registers a fresh one and no receiver is
		// registered twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes controls in case the service is still bound from before; a new binding also
		// refreshes them in its callback.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio242292_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before unbinding so the task stops between items.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even when only a binding is in flight, then clears both flags so onStart can
		// bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so they are looked up again; trackTitleView being null also lets
		// updatePlaybackUi refetch the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color, so the controls keep their background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Passes the text color on; -1 derives the color from the theme.
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handle ringtone service broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Handle playlist manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies manager results to this activity and the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before playlist is replaced, so it compares with the old one: true when
				// the service has no playlist or holds one matching ours.
				boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

				// The manager returns the playlist through its static shared slot, not in the
				// intent.
				Playlist newPlaylist = Radio242292_PlaylistManager.getSharedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded playlist always starts with repeat OFF and the effective shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist runs before refreshList, so the adapter gets the playlist with
					// its carried-over current index and any autoplay sees the service's playlist.
					syncPlaylist(playlist);

					refreshList();

					// The loaded playlist is saved back to PODCAST_FILES.
					savePlaylist();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refreshes controls and resumes blinking if the service is paused on this
					// playlist.
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A failed load falls back to a full expansion, which shows the spinner.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same as the LOADED case, without the save or UI refresh, and the spinner stops
				// whether or not a playlist came back.
				boolean shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist newPlaylist = Radio242292_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hide the refresh progress
				stopRefreshProgress();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(K_STATUS);
				if (status != null) {
					// valueOf throws if the status name isn't a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							// Load and save errors change nothing; only expansion errors stop the
							// spinner.
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Handle cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handle audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to events for this activity's playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(K_STATE);
				intent.getIntExtra(K_PLAYER_TYPE, 0);

				// A missing or unknown state name throws from valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: title refreshed, pause shown, blinking stopped and
					// time reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Clears the title after a stop unless it shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The time blinks while paused.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				// Redrawn after every state change so rows show the playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Renders the playing state of the item
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// K_SEEK_POSITION defaults to 0 and is formatted by TimeFormatter.
				if (seekBar != null) {
					int position = intent.getIntExtra(K_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(K_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(K_NOW_PLAYING_TEXT);
				// Empty text shows the no_track placeholder; while stopped, a title other than the
				// placeholder is blanked, as in the Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_ERROR.equals(action)) {
				// Error messages replace the title when present.
				String message = intent.getStringExtra(K_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs in the background after the cache service binds. It reconciles each playlist item's
	 * cache record with files on disk and, when the player is available, with playback, then
	 * returns whether anything changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set before execute; fields are read through it from the background thread.
		 */
		Radio242292 activity;

		@Override
		protected final Object doInBackground(Object[] voids) {
			Boolean result = false;
			Playlist playlist = activity.playlist;
			AudioService service = activity.audioService;
			// Nothing is done without a playlist and a bound cache service.
			if (playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (service != null) {
					boolean playingThis = playlist.matches(service.getPlaylist());
					// When another playlist plays, AudioItem.empty() is used, so isCurrent only
					// counts together with playingThis.
					AudioItem currentItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// Cancellation is checked before each item, so onStop ends the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							// Only items the cache service tracks are reconciled.
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								// An available item stays available only when caching is enabled
								// and its file exists; a downloaded item becomes available or
								// reverts to NONE by the same test.
								if (cacheItem.available) {
									boolean isCached = autoCache && activity.isCached(cacheItem.path);
									if (!isCached) {
										activity.audioCacheService.setAvailable(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// It's downloaded
									if (autoCache && activity.isCached(cacheItem.path)) {
										activity.audioCacheService.setAvailable(path, true);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Auto-download starts queued, cacheable, non-live items; a
								// PLAYING or STREAMING mark on a track that isn't current is reset
								// to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThis || !isCurrent) {
										// Clear a stale playing state
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// live service state.
							if (playingThis && isCurrent) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (service.isPaused()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player only the file and availability checks run.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								if (cacheItem.available) {
									boolean isCached = autoCache && activity.isCached(cacheItem.path);
									if (!isCached) {
										activity.audioCacheService.setAvailable(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// It's downloaded
									if (autoCache && activity.isCached(cacheItem.path)) {
										activity.audioCacheService.setAvailable(path, true);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// True when any cache record was changed.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean) result;
			// Redraws only when something changed and the task wasn't cancelled, for example by
			// onStop.
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Static listener holding its owner and item explicitly; MetadataTask2 reports to it.
	 */
	static final class MetadataResultListener implements MetadataTask2.ResultListener {
		final Radio242292 owner;
		final AudioItem item;

		MetadataResultListener(Radio242292 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(StreamInfo info) {
			// showTrackInfo clears the lookup state and posts the dialog swap to the handler.
			owner.showTrackInfo(item, info);
		}

		/**
		 * Only error codes -3 and -1 store the path in lastBadUrl, so the next lookup of that live
		 * stream goes straight to empty info.
		 */
		@Override
		public final void onError(String streamUrl, int errorCode) {
			// Only error codes -3 and -1 record the stream URL.
			switch (errorCode) {
				case -3:
				case -1:
					owner.lastBadUrl = streamUrl;
					break;
				default:
					break;
			}
		}
	}
}
