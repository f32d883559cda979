/*
 * Drives a screen that lists a radio playlist and controls its playback through AudioService,
 * binding to that service and to AudioCacheService in onStart and unbinding in onStop. The
 * playlist is either built at once from resource arrays or, when it needs expansion, loaded,
 * expanded and saved by Radio242322_PlaylistManager, whose results arrive as local broadcasts and
 * reach the service through syncWithService. Playback state comes back as AudioService broadcasts
 * that update the title, time, seek bar and play/pause buttons, but only while isPlaylistActive()
 * reports that the service holds this activity's playlist. Row context menus carry the action in
 * the group id and the playlist position in the item id, leading to track info dialogs, ringtone
 * setting behind permission checks, sharing and cache operations. Dialog contents, refresh
 * indicator flags and the status text are saved in onSaveInstanceState and read back in onCreate.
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
import java.lang.ref.WeakReference;
import java.util.List;

public class Radio242322
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Member variables

	private static boolean ready = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	int appLabelId = -1;
	/**
	 * Request code of a ringtone action waiting on a permission or WRITE_SETTINGS grant (1
	 * ringtone, 2 notification, 3 alarm, the same numbers as the context menu groups); -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the waiting ringtone action, stored by
	 * setAsRingtoneWithPermission and requestWriteSettingsPermission; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int controlColor = -536870913;
	private int titleColor = -536870913;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Stays true from the bindService call until onStop, so onStart does not bind a second time
	 * while a connection is still on its way; onStop unbinds when either this or serviceBound is
	 * set.
	 */
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected and
	 * updatePlaylistView first sees both a playlist and the service uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle; saved as StatusText so the title survives recreation, and
	 * compared with the no_track string by the Stopped and now-playing handlers.
	 */
	private String statusText;

	// Aliases for View elements

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	// CacheHelper used when connecting to audio cache service

	private CacheHelper pendingLoader;

	// Track Info dialog

	private View trackInfoView;
	/**
	 * Track info dialog contents, filled by showTrackInfo, ShowTrackInfoRunnable or
	 * TrackInfoCallbackImpl and read by onPrepareDialog; all of them and the scroll offset are
	 * saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; onPrepareDialog for dialog 3 reads it to pick a
	 * lookup task, and a non-null value restored in onCreate counts as a track info dialog being
	 * restored.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask pendingInfoTask;
	/**
	 * URL compared by isNewFailedUrl: a live stream whose URL equals it gets empty stream info
	 * instead of a new metadata fetch. Saved and restored under the LastBad7Html key.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it, and
	 * onCreate uses it to load the playlist with no maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Set when Playlist.needsExpansion reports that the resource list must go through
	 * Radio242322_PlaylistManager; it decides whether onStop saves and onRestart reloads, and is
	 * kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Only a fresh launch not opened from a notification sets this, so track 0 plays once the
	 * playlist and the service are both ready.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean progressStarted;
	/**
	 * Whether the options menu keeps its refresh item; set together with playlistExpandable.
	 */
	private boolean needRefreshAction;

	// ServiceConnection to AudioService

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder service)
		{
			// Takes the service instance from the binder; updatePlaybackUi runs right after, so
			// title, time and buttons reflect whatever the service is already playing.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();

			serviceBound = true;
			updatePlaybackUi();

			// A service found paused on connection restarts the time blink that a Paused broadcast
			// would otherwise have started.
			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			// If playlist has been loaded, give it to the AudioService now

			if (playlist != null && audioService != null)
			{
				// Handoff rules: a service with no playlist, or an empty one, gets this playlist
				// without autoplay; a service already holding a matching playlist keeps its own
				// instance, which this activity and the adapter then adopt so both share one
				// current index and state; any other playlist is left alone.
				Playlist current = audioService.getPlaylist();

				if (current == null || current.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(current))
				{
					playlist = current;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(current);
					}
				}

				// Start playing now if a specific track is set, or if playlist was empty
				// before

				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

				// canAutoPlay is true when the service is stopped, or paused on a different
				// playlist. An explicit AutoPlayTrack wins over autoPlayOnStart, and each is
				// cleared whether or not playback started, so a later reconnect does not replay
				// it.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// ServiceConnection to AudioCacheService

	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder service)
		{
			// Once connected, the cache service is pointed at its data files and a CacheSyncTask
			// reconciles each playlist item with the cache; onStop cancels that task.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();

			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetchCache("Radio242322_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio242322.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			audioCacheBound = false;
			pendingLoader = null;
		}
	};

	// Other objects

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time text between visible and invisible, giving the blinking time
		// shown while paused; the Playing, Stopped and Preparing handlers stop it and force the
		// text visible.
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself every second through postDelayed while the service reports playing,
			// updating the seek bar and time text; a position of -1 shows 0:00. Without a seek bar
			// it posts on timeCurrentView instead.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Public classes

	// Receiver used for broadcasts from AudioService

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so playback started from another playlist does not change these controls.
			String action = intent.getAction();

			// If music is not in control of the player, return

			if (!isPlaylistActive())
			{
				return;
			}

			// Update values based on the state of playback

			if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown name, so a STATE_CHANGED broadcast must
				// carry a PlaybackState name.
				AudioService.PlaybackState itemState = AudioService.PlaybackState.valueOf(state);

				switch (itemState)
				{
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
					break;
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again here before being reset
						// to 0.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track text,
						// which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Preparing:
					{
						if (audioService != null)
						{
							// Preparing shows the service's now-playing text and the pause button,
							// and resets the position display to 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
					}
				}

				// Force redraw of images in playlist

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seek = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
				else
				{
					int seek = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; non-empty text that arrives while the
				// service is stopped is blanked unless the title currently shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Receiver for SetRingtoneService

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Receiver for PlaylistManager

	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// notifyService is worked out before playlist is replaced, so it compares the
				// service's playlist with the one shown before this load: true when the service
				// has none or holds that one.
				boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// A loaded playlist takes the current shuffle mode and always starts with repeat
				// off.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio242322_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncWithService carries the service's current track and state into the new
					// playlist before the list is redrawn.
					syncWithService(playlist);

					updatePlaylistView();
					// A loaded playlist is written back through the manager; the EXPANDED branch
					// skips this because expansion is requested with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (notifyService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null)
					{
						if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing stored could be loaded, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio242322_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					updatePlaylistView();

					if (notifyService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner stops even when the manager hands back no playlist.
				stopRefreshIndicator();
			}
			else if ("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Ignore
			}
			else if ("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");

				if (state != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only an expansion error
					// needs UI work here, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(state);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshIndicator();
						}
						break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
						}
					}
				}
			}
		}
	}

	// Receiver for AudioCacheService

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Private classes

	// Runnable to show error

	private static class ShowErrorRunnable
			implements Runnable
	{
		/**
		 * A weak reference, so a posted runnable does not keep a finished activity alive; run()
		 * does nothing once the activity is gone.
		 */
		private WeakReference<Radio242322> activityRef;
		private AudioItem item;

		ShowErrorRunnable(Radio242322 activity, AudioItem stream)
		{
			activityRef = new WeakReference<Radio242322>(activity);
			item = stream;
		}

		/**
		 * Shows the item's basic info by passing null stream info to showTrackInfo.
		 */
		public final void run()
		{
			if (activityRef != null)
			{
				Radio242322 activity = activityRef.get();

				if (activity != null)
				{
					activity.showTrackInfo(item, null);
				}
			}
		}
	}

	// Runnable to close the progress dialog when there is no item

	private static class ShowNotFoundRunnable
			implements Runnable
	{
		private WeakReference<Radio242322> activityRef;

		ShowNotFoundRunnable(Radio242322 activity)
		{
			activityRef = new WeakReference<Radio242322>(activity);
		}

		public final void run()
		{
			if (activityRef != null)
			{
				Radio242322 activity = activityRef.get();

				if (activity != null)
				{
					// Closes the getting-track-info progress dialog, which uses id 3.
					activity.removeDialog(3);
				}
			}
		}
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)", and a remote item then gets a space and its URL appended. With no title, only
	 * the URL is used. A non-empty result goes through the listening_to format; an empty one gives
	 * "".
	 */
	private String buildListeningText(AudioItem trackItem)
	{
		String text = "";

		if (trackItem != null)
		{
			String title = trackItem.title;
			String artist = trackItem.artist;
			String album = trackItem.album;
			String year = trackItem.year;

			if (title != null && title.length() > 0)
			{
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = title;

				if (hasArtist || hasAlbum || hasYear)
				{
					text = title + " (";

					if (hasArtist)
					{
						text = text + artist;

						if (hasAlbum)
						{
							text = text + ", " + album;

							if (hasYear)
							{
								text = text + ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								text = text + ", " + year;
							}
						}
					}
					else if (hasAlbum)
					{
						text = text + album;

						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							text = text + year;
						}
					}

					text = text + ")";
				}

				if (trackItem.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}

					text = text + trackItem.uri;
				}
			}
			else
			{
				if (trackItem.uri != null && trackItem.uri.length() > 0)
				{
					text = trackItem.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// Methods overridden from MivorioActivity and Activity

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager is kept because onStart and onStop register and unregister
		// all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio242322_activity_title);

		// Inflate the radio controls

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			// The controls stub is filled with radio_controls; an inflated id of -1 leaves the
			// inflated root with the id from its own layout.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);

			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, and each one routes its clicks to
		// onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// R.id.recycler must exist in the layout: many handlers below call
		// recyclerView.getAdapter() directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = ThemeColors.appLabelRes(this);
		}

		// Restore state of Track Info dialog and other flags

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// restoringTrackInfo becomes true if the info dialog was showing or a lookup was in
			// progress; either one makes the load below accept no cached age.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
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

		// Example: a first launch from the launcher sets autoPlayOnStart; a recreation with saved
		// state or a launch from the notification does not.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Radio242322_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242322_track_types,
					R.array.Radio242322_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 86400000 ms is 24 hours; 0 is passed instead when the track
				// info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously from the resource
				// arrays and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageName = "Radio242322/radio_playlist_848985_666623_242322";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio242322_track_files,
						R.array.Radio242322_track_titles, R.array.Radio242322_track_descriptions,
						R.array.Radio242322_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags; after recreation the saved values from
			// onCreate above are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242322_track_types,
						R.array.Radio242322_track_files);
			}

			if (Radio242322_PlaylistManager.isExpanding(this))
			{
				startRefreshIndicator();
			}
		}

		setVolumeControlStream(3);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarTheme take the control color from the toolbar theme;
		// onToolbarSwatchReady calls it again with a real color.
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// onClick method for the player control buttons

	@Override
	public void onClick(final View view)
	{
		// Play, pause and stop do nothing without a connected service. Prev and next go to the
		// service only when this playlist is active; otherwise they move the selection within this
		// playlist and redraw the list.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Give playlist to AudioService in case it has been cleared

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio242322.this, audioService.getClass());
					// Starts at the playlist's current index, or 0 when there is no playlist; the
					// PLAYER_TYPE extra matches the playerType set just above.
					playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Radio242322.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Radio242322.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Radio242322.this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio242322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null, Radio242322.this,
							audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio242322.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode(), and
				// the toast names the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
				}
			}
		}
	}

	// onItemClicked called from PlaylistAdapter when an entry is clicked

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group id picks the action and item id carries the playlist position, which
		// onContextItemSelected reads back; the info entry (group 6) is offered only for a
		// non-null item.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem trackItem = playlist.getItem(position);

			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio as reported by hasTelephony().
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Handler for context menu items

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu; -1 marks an item
		// not built there and goes to the base class.
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info stores the item and opens the progress dialog; onPrepareDialog then starts
		// the lookup task for pendingItem.
		if (groupId == 6)
		{
			// Show track info

			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(position);

				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					pendingItem = trackItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				// Groups 1 to 3 need WRITE_SETTINGS on Android 6.0 and later; without it the group
				// and position are parked and the system settings page is offered.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setAsRingtoneWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}

					return true;
				}
			}
			break;
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setAsRingtoneWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}

					return true;
				}
			}
			break;
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setAsRingtoneWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}

					return true;
				}
			}
			break;
			case 4:
			{
				if (shareAllowed)
				{
					// The share text comes from buildListeningText; an item with neither title nor
					// URI falls back to the app's name.
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null)
						{
							String text = buildListeningText(trackItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
			}
			break;
			case 11:
			{
				// Download and play when finished

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);

					// Download-and-play skips live streams and uncacheable items; otherwise it
					// builds a play PendingIntent for this position, playlist id and manager
					// prefix, plus a reload intent for the saved playlist, which the cache service
					// fires once the download finishes.
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// A fresh request code for each PendingIntent keeps it from matching, and
						// so reusing, an earlier one.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;

						Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
								Radio242322_PlaylistManager.getPrefsName());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
						}

						Intent loadIntent = Radio242322_PlaylistManager.buildLoadIntent(this, "Radio242322_playlist.json");
						playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same request
						// goes as a DOWNLOAD intent with AUTOPLAY set.
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			break;
			case 12:
			{
				// Download only

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);

					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// Download-only uses the same two paths, with AUTOPLAY false in the intent
						// form.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(trackItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
			}
			break;
			case 13:
			{
				// Cancel needs a bound cache service; otherwise the case breaks and the method
				// still returns true.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(position);

					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
			}
			break;
			case 14:
			case 15:
			{
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause (16) and stop (17) act only when the service plays this playlist and the
				// position is its current track.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
			}
			break;
			case 17:
			{
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
			}
			break;
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean cacheChanged = false;

					// Group 18 resets the item's cached progress to 0, stopping playback first if
					// it is the current track; the list redraws only when an adapter exists.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}

						cacheChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						cacheChanged = true;
					}

					if (cacheChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
			case 19:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);

					if (trackItem != null)
					{
						// Delete removes the cached file directly through a bound service, or
						// through a DELETE intent otherwise.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(trackItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
			}
			break;
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Groups that break out without acting still report the item as handled.
		return true;
	}

	// Methods overridden from MivorioActivity

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio242322_activity_title);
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
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
	                                final int resultCode,
	                                final Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission uses when it opens the
		// WRITE_SETTINGS page.
		if (requestCode == 50)
		{
			// If writing settings is now allowed, run the pending action,
			// otherwise reset pending values

			if (canWriteSettings())
			{
				// Here pendingRequestCode holds the context menu group and pendingRingtoneType the
				// position, the argument order setAsRingtoneWithPermission expects.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setAsRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
			{
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can fill and
				// read it; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						// Cancelling the progress dialog aborts the lookup and discards the
						// dialog, but only when a task is running.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add support for share

		if (shareMenuEnabled)
		{
			// When sharing is enabled the share item is pinned to the action bar with its icon;
			// otherwise it is removed.
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set; if expansion began before the
		// menu existed (progressStarted), its spinner starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStarted)
			{
				startRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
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
		// Cancels any track info lookup and stops the blink timer before the base class tears the
		// activity down.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	// Handler for options menu items

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection

		boolean itemHandled = true;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Radio242322.this, audioService.getClass()));
				}
			}
			break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.share:
			{
				String text = "";

				// Share prefers the service's now-playing text, skipping the no_track text, plus
				// the URI for a remote item; without a service track it uses the playlist's
				// current item, and finally the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();

					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackName);
					}

					AudioItem trackItem = audioService.getCurrentItem();

					if (trackItem != null && trackItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}

						text = text + trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = true;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = true;
			}
			break;
			case R.id.repeat_mode_off:
			{
				// Each repeat item reports unhandled, so it reaches the base class, when there is
				// no playlist.
				itemHandled = false;

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				itemHandled = false;

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				itemHandled = false;

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
			}
			break;
			case R.id.refresh:
			{
				// The scroll position is saved first, since expansion ends in updatePlaylistView,
				// which scrolls back to the saved listIndex.
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			default:
			{
				itemHandled = false;
			}
		}

		// If not handled, pass off to Activity base class

		if (!itemHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position, player state and current track are written to preferences each time the
		// activity pauses.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each section from the trackInfo fields and hides its heading, divider
		// line and text together when the field is empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null)artistLine.setVisibility(View.GONE);
					if (artistText != null)artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null)albumLine.setVisibility(View.GONE);
					if (albumText != null)albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs on a later pass of the message
						// loop, after the dialog's views are in place.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 picks a lookup by item kind: live streams query stream metadata, assets are
			// read through an asset file descriptor, and other items read stream info from their
			// URI.
			if (pendingItem != null)
			{
				AudioItem item = pendingItem;

				if (item.type.isLiveStream())
				{
					// A live stream whose URL equals lastFailedUrl skips the fetch and shows empty
					// stream info at once.
					if (isNewFailedUrl(item.uri))
					{
						pendingItem = item;
						MetadataTask2.ResultListener callback = new ItemResultListener(Radio242322.this, item);
						MetadataTask2 task = new MetadataTask2(callback);
						pendingInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					InfoCallback callback = new TrackInfoCallbackImpl(Radio242322.this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingInfoTask = task;

						try
						{
							String url = item.uri;
							// Asset paths are relative to the playlist folder when it has one; for
							// example folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder))
							{
								url = folder + "/" + url;
							}

							task.execute(getAssets().openFd(url));
						}
						catch (IOException e)
						{
							// A missing asset still gets the dialog, showing title and description
							// only, posted through the handler.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new ShowTrackInfoRunnable(Radio242322.this, item));
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, the progress dialog is closed and an error toast shown.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorRunnable(Radio242322.this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Handle response to permission request

		switch (requestCode)
		{
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values
			// getRingtoneTypeName knows; pendingRingtoneType supplies the position saved before
			// the request.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, 1);
				}
			}
			break;
			case 2:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, 2);
				}
			}
			break;
			case 3:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, 4);
				}
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Clear pending actions

		pendingRequestCode = -1;
		// Both pending values are cleared whatever the result, including request codes passed to
		// the base class.
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload: EXPANDED status triggers a fresh expansion, SAVED a
		// load that accepts a stored file up to 24 hours old.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio242322_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save state of Track Info dialog

		if (pendingItem != null)
		{
			// Keys here mirror the ones onCreate reads; the dialog's scroll offset is only
			// captured while the dialog is showing.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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

		// Save state of refresh indicator

		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save various flags and status text

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Connect to AudioService

		if (!serviceBound && !serviceStarting)
		{
			// serviceStarting stays true until onStop, so a second onStart before the connection
			// arrives does not bind again.
			serviceStarting = true;
			Intent connectIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, Radio242322.this, AudioService.class);
			connectIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
			bindService(connectIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			// audioCacheBinding records whether bindService succeeded, so onStop unbinds even when
			// onServiceConnected never ran.
			audioCacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for messages from AudioService

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver is created and registered only while null; onStop unregisters and
			// nulls it, giving one registration per start.
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for messages from SetRingtoneService

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for messages from PlaylistManager

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls now in case the service connection already exists.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// If playlist can be expanded and isn't finished, save it

		if (playlistExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding.
			if (!Radio242322_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// The sync task is cancelled before unbinding, since it reaches audioCacheService through
		// the activity.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from AudioService

		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		// Disconnect audio progress callback

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Disconnect messages from set ringtone service

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Disconnect messages from playlist service

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start; a null
		// trackTitleView also makes updatePlaybackUi refill the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color: the controls keep their background, but the text color is
		// still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Private methods

	private void applyToolbarTheme(int textColor)
	{
		// Get control color from the toolbar theme or the given text color

		if (textColor == -1)
		{
			// textColor -1 asks for the toolbar theme's primary color; if no toolbar theme
			// resolves, controlColor keeps its previous value.
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0)
			{
				textColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, toolbarThemeResId));
				controlColor = textColor;
			}
		}
		else
		{
			controlColor = textColor;
		}

		// Calculate text color of controls based on the toolbar theme

		titleColor = controlColor;
		// titleColor is the theme's tint of controlColor, or controlColor itself when there is no
		// toolbar theme.
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0)
		{
			titleColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, toolbarThemeResId), controlColor);
		}

		// Set button colors

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null)
		{
			playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// Set track text color

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(controlColor);
		}

		// Set time text color

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(controlColor);
		}

		// Set stop button color

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);

		if (stopImageView != null)
		{
			stopImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.SAVE",
				null, Radio242322.this, Radio242322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242322_playlist.json");

		// Prepare playlist to be passed to Intent

		Radio242322_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist reaches the manager through its static setCurrentPlaylist rather than the
		// intent, so it must be set before startService.
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Pass list of audio resources to the PlaylistManager service to be expanded

		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio242322_PlaylistManager.class);
		// The template playlist carries storage name, modes and owner but no items; the manager
		// fills it from the resource ids below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageName = "Radio242322/radio_playlist_848985_666623_242322";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerName = getClass().getName();

		// Prepare playlist to be passed to Intent

		Radio242322_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242322_track_files);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242322_track_titles);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242322_track_descriptions);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242322_track_types);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242322_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager store the result, which is why the EXPANDED
		// handler does not save again.
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshIndicator();
	}

	// Give a newly loaded playlist to the AudioService, keeping the current track and state

	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// A service without a playlist simply receives newPlaylist below.
			Playlist current = audioService.getPlaylist();

			if (current != null)
			{

				// When the service still holds the playlist this activity shows, only the player
				// state is copied. Otherwise a service playlist that does not match newPlaylist is
				// left alone and nothing is handed over.
				if (!current.equals(playlist))
				{
					if (!current.matches(newPlaylist))
					{
						return;
					}

					int currentIndex = current.getCurrentIndex();

					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise that item is searched in newPlaylist, first as an item,
					// then by URI. Example: the service plays URI X, the new list has X at 5, so
					// newPlaylist gets index 5.
					if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An item not found (-1) leaves newPlaylist's own current index in place.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Match state of current playlist

				newPlaylist.playerState = audioService.getState();
			}

			// Every path that gets here hands newPlaylist to the service, with the player state
			// copied when the service had a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 if none is fully visible, under listIndex,
			// which updatePlaylistView scrolls back to.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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

					// commit() writes the values synchronously.
					editor.commit();
				}
			}
		}
	}

	private void setAsRingtoneWithPermission(final int requestCode,
	                                         final int position)
	{
		// The action is parked before any asynchronous permission step, since the dialog listener
		// and onRequestPermissionsResult read it back.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an AlertDialog with explanation and request permission

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The code passed here comes back as the requestCode of
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio242322.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We already have permission, so run action now

			switch (requestCode)
			{
				// The same mapping as onRequestPermissionsResult: request codes 1, 2, 3 give
				// ringtone types 1, 2, 4.
				case 1:
				{
					setAsRingtone(position, 1);
				}
				break;
				case 2:
				{
					setAsRingtone(position, 2);
				}
				break;
				case 3:
				{
					setAsRingtone(position, 4);
				}
				break;
			}

			// Clear pending action

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void setTrackTitle(String nowPlaying)
	{
		statusText = nowPlaying;

		// The view is cached after its first lookup; onStop and playTrack null it to force a fresh
		// one.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(nowPlaying);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode,
	                            final String message)
	{
		// Updates both the shown playlist and the service's playlist, which can be different
		// objects, then stores the mode under PLAYLIST_MODE.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist current = null;

		if (audioService != null)
		{
			current = audioService.getPlaylist();
		}

		if (current != null)
		{
			current.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode,
	                           final String message)
	{
		// Repeat mode goes to the service through setRepeatMode and to this playlist, and is
		// stored under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setAsRingtone(final int position, final int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a valid position, a non-live item, and
		// for the phone ringtone (type 1) a phone radio; each failure shows a toast, most naming
		// the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem trackItem = null;

				if (playlist.isValidIndex(position))
				{
					trackItem = playlist.getItem(position);
				}

				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService gets the item, the playlist folder and the type; its
					// result broadcasts arrive at SetRingtoneReceiver.
					Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
					setRingtoneService.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", trackItem);
					setRingtoneService.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneService.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneService);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void updatePlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and afterwards only given the new playlist, keeping the same
		// adapter instance in the RecyclerView.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242322);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Scrolls back to the listIndex stored by saveListState, or 0 if none was stored.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Same autoplay rule as onServiceConnected: play when the service is stopped, or
			// paused on another playlist. Example: AutoPlayTrack 2 with a stopped service plays
			// track 2 and clears the extra.
			if (autoPlayTrack >= 0)
			{
				boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no autoplay pending the method ends here; autoPlayOnStart is cleared only
				// after one of the branches above ran.
				return;
			}

			autoPlayOnStart = false;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause replaces play only when playing and this playlist is active; otherwise play is
		// shown and pause hidden.
		boolean updateButtons = isPlaying && isPlaylistActive();

		// Update the play button

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (updateButtons)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (updateButtons)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(final int position)
	{
		// The position is set on this playlist, then the item comes from the adapter; nothing
		// plays if the adapter has no item there or no service is connected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			AudioItem item = adapter.getItem(position);

			if (item != null)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
					startService(playIntent);

					// Text will be filled in when service is bound

					trackTitleView = null;

					// A play before the connection exists binds now so onServiceConnected can fill
					// in the UI; otherwise the UI refreshes at once, and the nulled trackTitleView
					// makes it refill the title.
					if (!serviceBound)
					{
						serviceStarting = true;
						bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
					}
					else
					{
						updatePlaybackUi();
					}
				}
			}
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	void showTrackInfo(final AudioItem origItem,
	                           final StreamInfo streamInfo)
	{
		// The lookup is cleared at once; the dialog work is posted to the handler created with the
		// activity.
		pendingInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// StreamInfo.empty() counts as no info. Example: item title "Jazz" with song
					// "Tune" gives "Jazz", two line separators, then "Tune"; an empty song title
					// leaves just "Jazz".
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String newline = System.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = origItem.title + newline + newline + streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = origItem.title;
						}

						// Stream stats become five lines: online status, current and unique
						// listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = origItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = origItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(origItem.uri);
				}
			});
		}
	}

	private void loadPlaylist(final long timeout)
	{
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242322.PlaylistManager.action.LOAD",
				null, Radio242322.this, Radio242322_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242322_playlist.json");
		// The manager treats timeout as the maximum age in milliseconds of the stored playlist
		// file.
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Accepts only 1, 2 and 4, the ringtone type values used in this class; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case 1:
			{
				return getString(R.string.ringtone);
			}
			case 2:
			{
				return getString(R.string.notification_sound);
			}
			case 4:
			{
				return getString(R.string.alarm_sound);
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Order of preference: the shown playlist's mode, then the service's, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void updatePlaybackUi()
	{
		// Set the track title and time now if service has a track in progress

		if (audioService != null && isPlaylistActive())
		{
			// The title is set from the service only when trackTitleView is null, that is, not yet
			// looked up since the last start or playTrack.
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set time now

				int currentSeek = audioService.getPosition();

				if (currentSeek != -1)
				{
					setCurrentTimeText(TimeFormatter.format(currentSeek));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				// Schedules progressUpdater one second out while playing; it keeps rescheduling
				// itself for as long as playback lasts.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlaylistActive()
	{
		// Gate for most UI updates: true only when a service is connected and its playlist matches
		// the shown one according to Playlist.matches.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isNewFailedUrl(String url)
	{
		// True for any non-null URL other than lastFailedUrl; a null URL never counts as new.
		return url != null && !url.equals(lastFailedUrl);
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime WRITE_SETTINGS grant, so it reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void requestWriteSettingsPermission(int requestCode,
	                                            int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system WRITE_SETTINGS page for this package; the result
						// returns to onActivityResult with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}

		return false;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused, so a new message replaces the shown one instead of
			// queueing behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private CacheSyncTask cacheSyncTask;

	private void startRefreshIndicator()
	{
		// If the menu item exists its action view expands now; otherwise progressStarted defers
		// the start to onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else
		{
			progressStarted = true;
		}
	}

	private void stopRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStarted = false;
	}

	// Tasks

	// AsyncTask to update CacheItem data from the current playlist and playback state

	final class CacheSyncTask
			extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute(); the task reads the playlist and both services
		 * through it.
		 */
		Radio242322 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;
			Playlist playlist = activity.playlist;
			AudioService service = activity.audioService;

			// Nothing to sync without a playlist or a bound cache service, so the result is false.
			if (playlist == null || activity.audioCacheService == null)
			{
				return new Boolean(cacheChanged);
			}

			// Both flags read CachePrefs.isCacheEnabled(); when it is false no file check runs, so
			// available items are marked unavailable and DOWNLOADED items are reset to NONE.
			boolean useInternalStorage = CachePrefs.isCacheEnabled();
			boolean cacheEnabled = CachePrefs.isCacheEnabled();

			if (service != null)
			{
				boolean matchesPlaylist = playlist.matches(service
						.getPlaylist());

				// The playback states set below apply only when the service is playing this
				// playlist.
				AudioItem currentItem = matchesPlaylist ? service.getCurrentItem() : AudioItem.empty();

				int count = playlist.size();

				for (int currentItemIndex = 0; currentItemIndex < count; currentItemIndex++)
				{
					// Checked for each item so the cancel in onStop ends the scan early.
					if (isCancelled())
					{
						break;
					}

					AudioItem trackItem = playlist.getItem(currentItemIndex);

					if (trackItem == null)
					{
						continue;
					}

					String url = trackItem.uri;
					boolean isCurrentItem = trackItem.isSameAs(currentItem);

					if (activity.audioCacheService.isTracked(url))
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						// An available item whose cached file is missing is marked unavailable.
						if (cacheItem.available)
						{
							boolean fileExists = false;

							if (useInternalStorage && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
							{
								File file = new File(activity.audioCacheService.getCachedPath(cacheItem.path));

								if (file.exists())
								{
									fileExists = true;
								}
							}

							if (!fileExists)
							{
								activity.audioCacheService.setAvailable(url, false);
								cacheChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// A DOWNLOADED item becomes available if its file exists, otherwise it
							// goes back to NONE; either way it counts as a change.
							boolean fileExists = false;

							if (useInternalStorage && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
							{
								File file = new File(activity.audioCacheService.getCachedPath(cacheItem.path));

								if (file.exists())
								{
									fileExists = true;
								}
							}

							if (fileExists)
							{
								activity.audioCacheService.setAvailable(url, true);
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							cacheChanged = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						// QUEUED items start downloading when caching is on, except live streams
						// and uncacheable items; PLAYING or STREAMING left on an item that is not
						// current is reset to STOPPED.
						if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
							{
								activity.audioCacheService.startDownload(trackItem.uri);
							}
						}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
						{
							if (!matchesPlaylist || !isCurrentItem)
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
					}

					// The current item gets STREAMING or PLAYING while playing and PAUSED while
					// paused; a stopped service leaves its status unchanged.
					if (matchesPlaylist && isCurrentItem)
					{
						if (service.isPlaying())
						{
							if (service.isStreaming())
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}

							cacheChanged = true;
						}
						else if (service.isPaused())
						{
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			}
			else
			{
				// Without a service only the file checks run; no playback status is touched.
				int count = playlist.size();

				for (int currentItemIndex = 0; currentItemIndex < count; currentItemIndex++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem trackItem = playlist.getItem(currentItemIndex);

					if (trackItem == null)
					{
						continue;
					}

					String url = trackItem.uri;

					if (activity.audioCacheService.isTracked(url))
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						if (cacheItem.available)
						{
							boolean fileExists = false;

							if (useInternalStorage && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
							{
								File file = new File(activity.audioCacheService.getCachedPath(cacheItem.path));

								if (file.exists())
								{
									fileExists = true;
								}
							}

							if (!fileExists)
							{
								activity.audioCacheService.setAvailable(url, false);
								cacheChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean fileExists = false;

							if (useInternalStorage && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
							{
								File file = new File(activity.audioCacheService.getCachedPath(cacheItem.path));

								if (file.exists())
								{
									fileExists = true;
								}
							}

							if (fileExists)
							{
								activity.audioCacheService.setAvailable(url, true);
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							cacheChanged = true;
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;

			// The list redraws only after a run that was not cancelled and changed something.
			if (!isCancelled())
			{
				if (cacheChanged && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

/**
 * Posted when an asset cannot be opened: closes the progress dialog, clears the lookup, and shows
 * the track info dialog with only title and description.
 */
static final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	
	private final Radio242322 radio;

	ShowTrackInfoRunnable(Radio242322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.pendingInfoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/**
 * Receives the result of an AssetInfoTask or StreamInfoTask: closes the progress dialog and shows
 * the track info dialog with artist, album and year from the TrackInfo, all empty when it is null.
 */
static final class TrackInfoCallbackImpl implements InfoCallback
{
	private final Radio242322 radio;

	private final AudioItem item;

	TrackInfoCallbackImpl(Radio242322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.pendingInfoTask = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}

/**
 * Posted when dialog 3 opens with no pending item: closes the progress dialog and shows an error
 * toast.
 */
static final class TrackInfoErrorRunnable implements Runnable
{
	private final Radio242322 radio;

	TrackInfoErrorRunnable(Radio242322 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
