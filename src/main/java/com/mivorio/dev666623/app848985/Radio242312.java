/*
 * Shows a list of audio tracks with play, pause, stop, previous and next controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks downloaded copies.
 * onCreate either builds the playlist from resource arrays or asks Radio242312_PlaylistManager to
 * load or expand it. The manager's answers arrive as local broadcasts, and each new playlist is
 * handed to the audio service. onStart binds both services and registers three receivers, and
 * onStop undoes the same set. Service broadcasts drive the title, the elapsed time, a blinking
 * paused display and the play/pause buttons. Row context menus set sounds, share, manage downloads
 * or look up track info shown in dialogs.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity itself is the click listener for the control buttons, and the row click and
 * context-menu listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio242312 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Used to register and unregister the three receivers. It is obtained in onCreate, which
	 * therefore has to run before onStart uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Filled from the binder in onServiceConnected and set to null only in onDestroy, so it can
	 * stay non-null after onStop unbinds. Most uses check it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheBound turns true on connection, and cacheBinding holds the result of bindService in
	 * onStart. onStop unbinds when either is set and then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track placeholder to decide whether a stop clears
	 * the title.
	 */
	private String statusText;
	/**
	 * Action code waiting on a permission round trip: 1 is ringtone, 2 notification sound, 3 alarm
	 * sound and -1 means nothing is pending. It doubles as the permission request code, so
	 * onRequestPermissionsResult can switch on it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index of the pending sound action, or -1. It has to outlive the permission
	 * dialog and the system settings screen.
	 */
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	private static boolean unusedFlag = true;

	private Toast toast = null;

	/**
	 * True when the track resources need expansion by the playlist manager. In that case onStop
	 * saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	private int toolbarColor;
	int appLabelId = -1;
	private int themeColor = -536870913;
	private int resolvedColor = -536870913;

	/**
	 * serviceBinding is set before bindService and serviceBound on connection. onStart binds only
	 * when both are false and onStop unbinds when either is true, which keeps a single binding at
	 * a time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The three sound flags start false and gate both the context-menu entries and their handlers
	 * in onContextItemSelected. The two share flags start true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Remembers a request to show the refresh progress made while refreshMenuItem was still null.
	 * onCreateOptionsMenu acts on it once the item exists, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	private CacheHelper pendingLoader;
	/**
	 * Background reconciliation of cache states. It is started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask loadTask;

	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed-time text between visible and invisible, which makes it blink.
	 * It is started on pause and stopped on play, prepare, stop and onStop, and each of those also
	 * sets the text back to visible.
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

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Bound to the thread that creates the activity, the main thread. Runnables posted from lookup
	 * results and failure paths therefore run where dialogs and views may be touched.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is read only on a fresh
	 * start and reset to -1 after its single use by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh start that was not opened from a notification, and asks for track 0 to play.
	 * Like autoPlayTrack, it is consumed by whichever of the service connection and the playlist
	 * arrival completes the pair.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands itself over for a configuration change, and cleared in onPause.
	 */
	private boolean resumedFromRetain;

	/**
	 * Ids of the managed dialogs: the track info display, and the progress dialog shown while that
	 * info is fetched.
	 */
	private static final int DLDIALOG_TRACK_INFO = 2;
	private static final int DLDIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Track info state. showTrackInfo fills these fields, onSaveInstanceState and onCreate carry
	 * them across recreation, and onPrepareDialog draws them, so a recreated info dialog comes
	 * back with the same content and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched, and the task fetching it. Both are cleared when a result
	 * is shown, when the lookup fails or is cancelled, and in onDestroy. A saved pendingItem makes
	 * onCreate load the playlist with a zero max age.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;

	/**
	 * Lowercases the base name and appends a suffix, giving "radio_event".
	 */
	private static String buildEventName() {
		String baseName = "Radio";
		return baseName.toLowerCase() + "_event";
	}

	/**
	 * Runs the sound action for code 1, 2 or 3 once external-storage write access is held;
	 * otherwise it asks for that access and returns with the pending fields still set. The request
	 * goes through a rationale dialog when the platform says one should be shown, or straight to
	 * the system request otherwise. Either way the answer reaches onRequestPermissionsResult with
	 * the code as request code. For example, code 2 with index 5 and the permission granted calls
	 * setAsSound(5, TYPE_NOTIFICATION) and then clears both pending fields.
	 */
	private void setRingtoneWithPermission(int writePermissionCode, int itemIndex) {
		pendingRequestCode = writePermissionCode;
		pendingRequestType = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the OK button continues. The cancel button, which shares
								// this listener, and any other button drop the pending action.
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending action code, so
										// onRequestPermissionsResult maps the grant back to the
										// right sound type.
										ActivityCompat.requestPermissions(
											Radio242312.this,
											new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						writePermissionCode);
			}
			// Leaves the pending fields set, because the permission result callback reads the
			// track index from them.
			return;
		}

		// Codes outside 1 to 3 do nothing, but the pending fields are still cleared below.
		switch (writePermissionCode) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the given maximum
	 * age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, not as a return value.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.LOAD",
				null, this, Radio242312_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
				"Radio242312_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);

		startService(intent);
	}

	// Handles a connection to the service
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Once connected, refreshes the controls and resumes blinking if the service is paused on
		// this playlist. It then reconciles the two playlists. A matching non-empty service
		// playlist replaces the local reference, so both sides share one object. An empty or
		// missing one is replaced by the local playlist, and a non-empty service playlist that
		// does not match is left in place. Finally, any pending auto-play request is honored.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder carries a reference whose get() yields the service; the cast expects an
			// AudioService.
			audioService = (AudioService) ((ServiceBinder)binder).service.get();
			serviceBound = true;
			// Make sure the UI is up to date.
			refreshPlaybackUi();

			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Now that we're connected, set the playlist.
			if (playlist != null && audioService != null) {
				Playlist nonSharedPlaylist = audioService.getPlaylist();
				if (nonSharedPlaylist != null && nonSharedPlaylist.size() != 0) {
					if (playlist.matches(nonSharedPlaylist)) {
						// Change reference so we always have the latest copy.
						playlist = nonSharedPlaylist;

						// The value 3 is the player type this class passes at every hand-off to
						// the service, both in this field and in PLAYER_TYPE extras.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Make sure the UI is in sync with the playlist, especially play/pause.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(nonSharedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean playingCurrent = playlist.matches(audioService.getPlaylist());
				// The service counts as idle when it is stopped, or when it is paused on another
				// playlist. For example, being paused on a different list gives idle true, so the
				// pending track starts. Being paused on this list gives false, so the paused track
				// is kept.
				boolean idle = audioService.isStopped() ||
						(audioService.isPaused() && !playingCurrent);
				// If setup waiting to start a particular track, start it.
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here skips the autoPlayPending branch, which was already cleared
					// above.
					return;
				}

				// If setup waiting to start playing, start it.
				if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared. audioService keeps its last value, so later calls still
		// reach the old object.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Handles a connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Points the cache service at its files, then starts CacheSyncTask, which reads this
		// activity's playlist and services from a background thread.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetchCache("Radio242312_cache.dat");
			loadTask = new CacheSyncTask();
			loadTask.activity = Radio242312.this;
			loadTask.execute();
		}

		// Drops the bound flag and the loader; audioCacheService keeps its last value.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Shows the service's position in the time text and, when present, on the seek bar; a position
	 * of -1 shows 0:00. It reschedules itself every 1000 ms only while the service reports
	 * playing, so a pause or stop ends the cycle. refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text inside R.string.listening_to. Album, artist and year follow the title
	 * in parentheses, comma separated, each only if non-empty. For example, title "Song", artist
	 * "Band" and year "1999" give "Song (Band, 1999)", and a title alone gives "Song". A shareable
	 * URI is appended after a space. Without a title only the URI is used, and a null item gives
	 * "".
	 */
	private String describeItem(AudioItem item) {
		String suffix = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					suffix = title + " (";
					if (hasAlbum) {
						suffix = suffix + item.album;
						if (hasArtist) {
							suffix = suffix + ", " + item.artist;
						}
						if (hasYear) {
							suffix = suffix + ", " + item.year;
						}
					} else if (hasArtist) {
						suffix = suffix + item.artist;
						if (hasYear) {
							suffix = suffix + ", " + item.year;
						}
					} else if (hasYear) {
						suffix = suffix + item.year;
					}
					suffix = suffix + ")";
				} else {
					suffix = title;
				}
				if (item.hasShareableUri()) {
					if (suffix.length() > 0) {
						suffix += " ";
					}
					suffix += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0)  {
				suffix = item.uri;
			}
		}
		// The text is wrapped in R.string.listening_to only when it is non-empty, so callers can
		// test for "" and choose their own fallback.
		return suffix.length() > 0 ? getString(R.string.listening_to, suffix) : "";
	}

	/**
	 * Dispatches control-button clicks by view id. Play, pause and stop go to the service as
	 * started intents. Previous and next go to the service only while it plays this playlist;
	 * otherwise they just move the local current index and redraw the list. Shuffle toggles, and
	 * repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is set on the service before the play action, so the TRACK_INDEX
				// extra refers to this playlist. Without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = playlist != null ?
						playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist counts as OFF, so the first tap selects ONE_TRACK. The cycle runs
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Writes the shuffle mode to the local playlist and to the service's playlist, which may be
	 * the same object. It then stores the mode's name under PLAYLIST_MODE with a synchronous
	 * commit. A null or empty message shows no toast, which keeps menu selections silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, for repeat. The service is told through its own setter, the
	 * local playlist field is set, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One preferences file holds both mode keys. It is separate from the activity preferences used
	 * by savePlaybackState.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid and that the item is not a live stream. For ringtones only, it also checks that the
	 * device has telephony. Each failed check shows its own toast. On success it starts
	 * SetRingtoneService with the item, the playlist folder and the sound type, and returns
	 * without waiting for the result.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		boolean mExternalStorageAvailable = false;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = true;
		}

		if (mExternalStorageAvailable) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM",
						selectedItem);
				serviceIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				serviceIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no telephony. The check is used both to hide and to
	 * refuse the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// Without a TelephonyManager, assume the device has telephony.
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Names the sound type for toast messages. Any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Seeds the manager with a playlist built from settings alone, without track resources. It
	 * then sends EXPAND with the four resource-array ids, so the manager builds and saves the full
	 * list. The refresh progress is shown now, and it is hidden when PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio242312_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same storage name as the playlist built from resources in onCreate.
		expander.storageName = "Radio242312/radio_playlist_848985_666623_242312";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerName = getClass().getName();
		Radio242312_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio242312_track_files);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio242312_track_titles);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio242312_track_descriptions);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio242312_track_types);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
				"Radio242312_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState, defaulting to 0. The playlist can arrive before or after the
	 * service connects, so the same auto-play rules as in onServiceConnected run here. Whichever
	 * path sees both first consumes the request.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio242312);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playingCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Plays the tapped row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the screen, restores saved state, decides on auto-play and obtains the playlist, in
	 * that order. When the playlist manager is idle, an expandable playlist is requested from it
	 * and arrives later by broadcast. A fixed playlist is instead built here from the resource
	 * arrays and shown at once. When the manager is busy, its pending broadcast supplies the
	 * playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio242312_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The result is used without a null check, so the layout has to contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app label id if none has been selected.
		if (appLabelId == -1) {
			appLabelId = ThemeColors.appLabelRes(this);
		}

		// Becomes true when a track info lookup was running at save time; such a restart loads the
		// playlist with a zero max age.
		boolean resuming = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				resuming = true;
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

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Extras are read only on a fresh start. A recreated activity finds savedInstanceState
			// non-null and does not replay the launch's auto-play request.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from a notification do not auto-play track 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Radio242312_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Radio242312_track_types, R.array.Radio242312_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A zero age is passed when track info is shown or being fetched; otherwise the
				// age is one day, 86,400,000 ms.
				long maxAgeMilliSecs = showingTrackInfo || resuming ? 0 :
						TimeUnit.DAYS.toMillis(1);
				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Built synchronously from the four resource arrays, with repeat OFF and the
				// shuffle mode from getPlaylistMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageName = "Radio242312/radio_playlist_848985_666623_242312";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
						R.array.Radio242312_track_files,
						R.array.Radio242312_track_titles,
						R.array.Radio242312_track_descriptions,
						R.array.Radio242312_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the saved flags
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Radio242312_track_types, R.array.Radio242312_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio242312_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply selected theme.
		applyToolbarTheme(-1);
	}

	/**
	 * A swatch of -1 means there is none; otherwise it becomes the control bar's background. The
	 * menu theme value is then passed on as the tint color for the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarMenuTheme) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;

			// Set the background of the player controls.
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarMenuTheme);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio242312_activity_title);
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
		return getResources().
				getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the text in statusText even when no title view is found, so it is still saved and
	 * compared later. The view is looked up lazily, and looked up again after onStop or playTrack
	 * reset it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The pause button replaces play only when playing is true and the service holds this
	 * playlist. For example, a service playing another playlist still leaves play showing here.
	 * The buttons are looked up lazily, like the text views.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showingPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The scroll offset is read from the live dialog view only while the info dialog is up.
	 * Otherwise it is not written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, then binds the audio and cache services unless they are
	 * already bound or binding. Each receiver is registered only if it is not yet registered. The
	 * final refreshPlaybackUi does nothing while audioService is null; onServiceConnected
	 * refreshes again once the service arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Bind to the service so we can coordinate with what's going on there.
			serviceBinding = true;
			// The START action and the PLAYER_TYPE extra travel with the bind intent.
			Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
			bindService(intent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// bindService's result is kept, so onStop unbinds even if the connection never
			// completed.
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field doubles as a registered flag; onStop unregisters the receiver and
		// sets the field back to null.
		if (audioServiceReceiver == null) {
			// Register to listen for notifications from the service.
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register to listen for notifications from the service.
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register to listen for notifications from the service.
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
						filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * True only when the service is known and holds a playlist matching this one. Most UI updates
	 * and all broadcast handling in AudioServiceReceiver are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Updates the controls from the service, and only when the service plays this playlist. The
	 * title is re-read from the service only when trackTitleView is null, as after onStop or
	 * playTrack reset it. A playing service also gets progressUpdater posted one second later, and
	 * that Runnable keeps itself going. A stopped service shows 0:00.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}

		if (!audioService.isStopped()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();
			if (pos != -1) {
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing settings is now allowed and an action is pending,
	 * the flow continues into the storage-permission step. Otherwise the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Before Android 6.0, write access to settings is not checked and this returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this));
	}

	/**
	 * Stores the pending action, then asks for confirmation. OK opens the system screen where
	 * write access to settings is granted for this package, with request code 50, so
	 * onActivityResult resumes the action.
	 */
	private void requestWriteSettingsPermission(final int writePermissionCode,
			int itemIndex) {
		pendingRequestCode = writePermissionCode;
		pendingRequestType = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
		);
	}

	/**
	 * Request codes 1 to 3 are the pending action codes sent by setRingtoneWithPermission. On a
	 * grant, the track index comes from pendingRequestType. The pending fields are cleared for
	 * every request code, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If a request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache sync, stops the blinking and unbinds both services. It also
	 * unregisters the receivers and collapses the refresh progress. Clearing trackTitleView and
	 * seekBar makes their next uses look the views up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio242312_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		if (serviceBound || serviceBinding) {
			// Detach our existing connection.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		resumedFromRetain = false;
	}

	/**
	 * For an expandable playlist, follows the manager's last recorded status. EXPANDED triggers a
	 * fresh expansion and SAVED a load with a one-day age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio242312_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedFromRetain = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row as listIndex, using 0 when no row is fully visible. It
	 * also stores the playlist's player state name and current index in the activity's own
	 * preferences. refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (trackIndex == RecyclerView.NO_POSITION) {
			trackIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", trackIndex);
				if (playlist != null) {
					ed.putString("playerState", playlist.playerState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);
	}

	/**
	 * Encodes the action in each menu item's group id and the track index in its item id, and
	 * onContextItemSelected reads both back. Group 6 is track info, groups 1 to 3 are the sound
	 * types and group 4 is share. The ringtone entry also needs telephony, and an invalid index or
	 * missing playlist adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the group id as the action and the item id as the track index; an item id of -1 goes
	 * to the superclass. Besides the groups added by onCreateItemContextMenu, it handles groups 11
	 * to 19 for playing, downloading, cancelling, pausing, stopping, clearing progress and
	 * deleting. Any case that breaks out of the switch still returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 14 and 15 play the row, as a tap does.
			case 14:
			case 15:
				playTrack(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			// Downloads a downloadable, non-live track and plays it when the download is ready. A
			// PLAY intent for AudioService carries the track, playlist id and title, and is
			// wrapped in a PendingIntent together with a PendingIntent that reloads the playlist
			// file. Separate ids from IdGenerator give each PendingIntent its own request code, so
			// intents that differ only in extras are not merged by the system.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist playlistCopy = playlist;
						String filename = selectedItem.title;

						Intent broadcastIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
								null, this, AudioService.class);
						broadcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
						broadcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null) {
							broadcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID",
									playlistCopy.id);
						}
						broadcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
								Radio242312_PlaylistManager.getActionPrefix());
						if (filename != null && !filename.isEmpty()) {
							broadcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", filename);
						}

						Intent loadIntent = Radio242312_PlaylistManager.createLoadIntent(this,
								"Radio242312_playlist.json");

						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(),
								loadIntent, 0);

						broadcastIntent.putExtra(
								"com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent broadcastPendingIntent =
								PendingIntent.getService(this, requestCode,
										broadcastIntent, 0);
						if (broadcastPendingIntent != null) {
							// The bound cache service takes the request directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY set to true starts the service with
							// the same pending play intent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, broadcastPendingIntent);
							} else {
								// Issue intent to cache service to download the file.
								Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT",
										broadcastPendingIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Downloads without autoplay, either through the bound service or through a DOWNLOAD
			// intent with AUTOPLAY set to false.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it, nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// Resets the track's saved position to 0 through the cache service. If the row is the
			// current track of the service's playlist, playback is stopped first. The list is
			// redrawn only once progressCleared is set.
			case 18:
				boolean progressCleared = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						progressCleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						progressCleared = true;
					}
					if (progressCleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.uri);
						} else {
							// Issue intent to cache service to delete the file.
							Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// When settings may be written, the storage-permission step runs; otherwise the user
			// is first sent to grant write access to settings. Codes 2 and 3 follow the same flow.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				}
				break;
			// Shares the row's description, or falls back to "listening to" with the app's label
			// when describeItem returns "".
			case 4:
				if (shareEnabled) {
					Intent sendIndent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {
							String shareDescription = describeItem(playlistItem);
							if (shareDescription.length() == 0) {
								shareDescription = getString(
										R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
							}
							sendIndent = new Intent(Intent.ACTION_SEND);
							sendIndent.setType("text/plain");
							sendIndent.putExtra(Intent.EXTRA_TEXT,
									shareDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIndent != null) {
						startActivity(sendIndent);
						return true;
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingItem = trackItem;
						showDialog(DLDIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * True for a non-null URL that differs from lastBadUrl; a null URL is never new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * True only when the cache service is known, the name is non-empty and the file at the
	 * service's cached path exists. It is called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Cancels a running info lookup and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Fills the info dialog each time it is shown. Artist, album, year, stream details and
	 * description each show their heading, divider and text only when non-empty, and an empty
	 * title shows the track_has_no_title string. For the progress dialog, it starts the lookup
	 * that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case DLDIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the new text is laid out and
							// the saved offset can be reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingTextView != null) {
							headingTextView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Picks the lookup by item kind. A live stream with a new URI gets a MetadataTask2, an
			// asset gets an AssetInfoTask on its file descriptor, and any other URI gets a
			// StreamInfoTask. Each task receives a callback object built with this activity and
			// the item, and is kept in pendingTask so cancelling the dialog can stop it.
			case DLDIALOG_GETTING_TRACK_INFO:
				AudioItem item = pendingItem;
				if (item != null) {
					boolean isStream = item.type.isLiveStream();
					if (isStream) {
						// A stream is queried only when its URI differs from lastBadUrl. Otherwise
						// its info is shown with StreamInfo.empty() and no lookup.
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							MetadataTask2.ResultListener provider = new Radio242312$15(this, item);
							MetadataTask2 task = new MetadataTask2(provider);
							pendingTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						InfoCallback provider = new Radio242312$16(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(provider);
							pendingTask = task;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed: folder "tracks" and URI
								// "a.mp3" open "tracks/a.mp3" from the assets.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								task.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								// The item's own title and description are shown.
								if (mainHandler != null) {
									mainHandler.post(new Radio242312$17(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(provider);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With nothing pending, as after a restore with no lookup running, the
					// progress dialog is dropped with the failure toast.
					if (mainHandler != null) {
						mainHandler.post(new Radio242312$18(this));
					}
				}
				break;
		}
	}

	/**
	 * Read by isNewUrl, and saved and restored in the instance state. Being volatile, a write from
	 * any thread is visible to the others.
	 */
	volatile String lastBadUrl;

	/**
	 * Clears the pending lookup at once, then on the main thread swaps the progress dialog for the
	 * info dialog. With real stream data, the title gets the current song after a blank line:
	 * "Station" and "Song" become "Station", two line separators, then "Song". The stream block
	 * lists online status, current and unique listeners, peak, maximum and bitrate. A null or
	 * empty result keeps only the item's title. Artist, album and year are cleared, and the scroll
	 * offset resets to 0.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLDIALOG_GETTING_TRACK_INFO);
					String extra = "";
					// Compared by reference with what StreamInfo.empty() returns.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
								audioItem.title + sep + sep + streamInfo.getSongTitle() :
								audioItem.title;
						extra = getString(streamInfo.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								sep + getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners, streamInfo.uniqueListeners) +
								sep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
								sep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
								sep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = extra;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLDIALOG_TRACK_INFO);

					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The info dialog inflates trackInfoView, which onPrepareDialog fills; OK or cancel clears
	 * showingTrackInfo, so the dialog is no longer saved as showing. Cancelling the progress
	 * dialog stops the pending task and removes the dialog. The next request therefore builds the
	 * dialog again, and its prepare step starts a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLDIALOG_TRACK_INFO: {

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			}
			case DLDIALOG_GETTING_TRACK_INFO: {

				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DLDIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Both buttons report to okListener, which tells them apart by its which argument; back or
	 * outside taps go to cancelListener.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener okListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses one Toast and replaces its text, so rapid taps on shuffle or repeat update a single
	 * message instead of queueing several. Empty messages are skipped.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Share is either shown as an always-visible action or removed, depending on shareVisible. The
	 * refresh item is kept only when needRefreshAction holds, and a progress request made before
	 * the menu existed is applied now through showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Null while the menu has not been created or the refresh item was removed; showRefreshAction
	 * then only records the request.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When the refresh item exists, expands its action view as a progress display. Otherwise it
	 * sets startProgressWhenReady, so onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if it is present, and drops any deferred request in every case.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Mode changes from the menu pass a null message, so no toast appears. Items that are not
	 * handled here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Repeat options need a playlist; without one, handled stays false and the superclass
			// gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Prefers the service's live now-playing text, skipping the no_track placeholder,
				// and adds the current item's shareable URI. Without an active service it
				// describes this playlist's current item. An empty result falls back to the app's
				// label.
				String shareDescription = "";
				if (audioService != null && !audioService.isStopped()) {
					String trackDescription = audioService.getNowPlayingText();
					if (trackDescription != null && trackDescription.length() > 0 &&
							!trackDescription.equals(getString(R.string.no_track))) {
						shareDescription = getString(R.string.listening_to, trackDescription);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.hasShareableUri()) {
						if (shareDescription.length() > 0) {
							shareDescription += " ";
						}
						shareDescription += selectedItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareDescription = describeItem(playlist.getCurrentItem());
				}
				if (shareDescription.length() == 0) {
					shareDescription = getString(
							R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						shareDescription);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// Saves the list position before expansion rebuilds the playlist.
				savePlaybackState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * A menu theme of -1 takes the primary color of the toolbar theme attribute when that
	 * attribute resolves, and otherwise keeps the previous color. Any other value is used as the
	 * color itself. resolvedColor is that color tinted by the same theme. The play, pause and stop
	 * icons and the title and time texts are then tinted with the color.
	 */
	private void applyToolbarTheme(int toolbarMenuTheme) {
		if (toolbarMenuTheme == -1) {
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeAttr));
			}
		} else {
			themeColor = toolbarMenuTheme;
		}
		resolvedColor = themeColor;
		int bgThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (bgThemeAttr != 0) {
			resolvedColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, bgThemeAttr),
					themeColor);
		}

		// Tint the player controls.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Class that receives notifications from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Class that receives notifications from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * A state change updates the buttons, blinking, seek bar and title according to the new
		 * state, then redraws the list. Position, now-playing text and error broadcasts update the
		 * time or the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts while the service isn't playing this playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);

				// valueOf throws for a null or unknown state name, so the STATE extra has to carry
				// an exact PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the position displays, and clears the title unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and a zeroed time, so the controls
					// respond before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and the title is not
				// that placeholder, a new text is replaced by "", so a stopped player keeps a
				// blank title.
				if (text == null || text.length() == 0 ) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's current one, reset repeat to OFF, keep the previous shuffle mode and hand the list
	 * to the service. LOADED also saves the list and refreshes the controls. NOT_LOADED starts an
	 * expansion from the built-in resources, and an ERROR_EXPANDING status hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the swap: true when the service has no playlist, or holds one
				// matching the old local playlist.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode fromRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the shuffle mode comes from the old
				// playlist, or else from the service, or else is SEQUENTIAL.
				Playlist.ShuffleMode fromShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio242312_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = fromRepeatMode;
					playlist.shuffleMode = fromShuffleMode;
					// Runs after playlist already points at the new list, which the identity test
					// in updateServicePlaylist relies on.
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					// Save newly loaded playlist.
					savePlaylist();

					if (wasPlaying) {
						// Hand the new playlist to the service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Make sure the UI is up to date.
					refreshPlaybackUi();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create it from the built-in list.
				expandPlaylist();
			} else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Don't bother saving. It was just saved by the manager.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode fromRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode fromShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio242312_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = fromRepeatMode;
					playlist.shuffleMode = fromShuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					if (wasPlaying) {
						// Hand the new playlist to the service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action yet.
			} else if ("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to the newly loaded playlist.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// At both call sites playlist already refers to newPlaylist, so the equals test asks
		// whether the service already holds the new list. In that case only the player state is
		// copied before the hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist sharedPlaylist = audioService.getPlaylist();
			if (sharedPlaylist != null) {
				if (!sharedPlaylist.equals(playlist)) {
					// A service playlist that neither is nor matches the new list is left
					// untouched, and the new list is not handed over.
					if (!sharedPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the service's current
					// item. Otherwise the current item is searched for in the new list, first as
					// an item and then by URI. For example, index 3 holding X while Y plays leads
					// to a search for Y; finding it at 5 selects 5. An index rejected by
					// isValidIndex leaves the new list's index unchanged.
					int playlistIndex = sharedPlaylist.getCurrentIndex();

					if (playlistIndex == -1 ||
							!AudioItem.areSame(
									sharedPlaylist.getItem(playlistIndex),
									audioService.getCurrentItem())) {

						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							playlistIndex = newPlaylist.indexOf(selectedItem);
							if (playlistIndex == -1) {
								playlistIndex =
										newPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so a fresh service receives the new
			// list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Publishes the playlist to the manager through its static current-playlist slot, then asks
	 * the manager to save it to the JSON file. The PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist() {
		// Create the intent to have the service save for us.
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242312.PlaylistManager.action.SAVE",
				null, this, Radio242312_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
				"Radio242312_playlist.json");
		Radio242312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Takes the shuffle mode from the local playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Moves the current index, then starts playback only when the adapter has an item at that
	 * index and the service is known; otherwise only the index moves. trackTitleView is reset, so
	 * the next refresh re-reads the title from the service. If the service is not yet bound, the
	 * play intent is also used to bind, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(final int currentTrackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem currentItem =
				adapter != null ? adapter.getItem(currentTrackIndex) : null;
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", currentTrackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute(); the task reads this activity's fields from
		 * a background thread.
		 */
		Radio242312 activity;

		/**
		 * For each tracked item, marks it unavailable when storage is off or the file is gone. A
		 * DOWNLOADED but unavailable item becomes available again or goes back to NONE, depending
		 * on the file. With auto-download on, QUEUED items that can be downloaded start
		 * downloading. When the service is known, PLAYING or STREAMING marks on items other than
		 * the current one become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED
		 * from the service. The result says whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePrefs.isCacheEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrent = currentPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					// The loop stops early once cancellation is requested, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
										activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playingCurrent || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingCurrent && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A service that is neither playing nor paused leaves the
									// current item's state alone.
									if (!activity.audioService.isPaused()) {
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
				} else {
					// Without a service, only availability is reconciled, and items that are
					// already consistent are skipped.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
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
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
