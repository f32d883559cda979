/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending action intents to a
 * bound AudioService, while a bound AudioCacheService tracks the cache state of each item. The
 * playlist is either built at once from resource arrays or, when it needs expansion, requested
 * from Radio242314_PlaylistManager, whose answers arrive as local broadcasts in
 * PlaylistManagerReceiver. Playback feedback arrives through AudioServiceReceiver and the service
 * connection. Together they update the track title, the elapsed time, the play/pause buttons and a
 * time display that blinks while paused. Track info is fetched behind a progress dialog and then
 * shown in a dialog, and context menu entries share, cache or set sounds through a
 * write-settings-then-storage permission chain. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so broadcasts are handled only
 * between those two calls.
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

public class Radio242314 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One helper instance is shared by every instance of this activity because the field is
	 * static; isParentReachable delegates to it with the fixed key "material".
	 */
	private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means the label resource has not been resolved yet; onCreate resolves it once, and the
	 * share paths use it as the fallback text when no track can be described.
	 */
	int appLabelId = -1;

	@Override
	protected boolean isParentReachable() {
		return appHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio"; //$NON-NLS-1$
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio242314_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Holds the context-menu group (ringtone, notification or alarm) that is waiting for a
	 * permission; -1 means no request is pending. It is also passed as the runtime permission
	 * request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, this holds the playlist position the sound should be taken from. It is
	 * always set and cleared together with pendingPermissionRequest.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart; STREAM is only the value before the
	 * first start.
	 */
	private PlayerType podcastPrefs = PlayerType.STREAM;

	/**
	 * Created while the activity is constructed, so it posts to the main looper; results from
	 * background info tasks are routed through it so dialog calls run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned here, because onStart, which always follows onCreate, registers all
		// receivers through this manager without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio242314_activity_title);

		{
			// Stream/podcast - variable controls
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

			// The stub is optional. When present, it is replaced by the radio controls layout, and
			// NO_ID keeps whatever id the inflated root declares instead of overriding it.
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);

				if (stub.inflate() == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}

		// Each button is looked up only if it is not cached yet, and then routed to onClick; a
		// missing button is simply skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must provide R.id.recycler, since the view is used without a null check. A
		// fixed size is declared because row changes never resize the list itself.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// Resolved only once per instance, because the field starts at -1 and is never reset.
		if (appLabelId == -1) {
			appLabelId = ThemeColors.appLabelRes(this);
		}

		// Becomes true when a track info dialog was showing or a track info request was in flight
		// before recreation; the expandable path then asks the manager for the playlist with a max
		// age of 0 instead of one day.
		boolean reuseStreamInfo = false;
		// Restores the same keys that onSaveInstanceState writes, so a key renamed in one place
		// must be renamed in the other.
		if (savedInstanceState != null) {
			reuseStreamInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = reuseStreamInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was interrupted by recreation; the progress
			// dialog that the framework restores will start a new fetch for it in onPrepareDialog.
			if (pendingItem != null) {
				reuseStreamInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the status text also pushes it into the title view, so the last title or
			// error shows before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores a refresh spinner that was requested before the menu existed;
			// onCreateOptionsMenu expands it once the refresh item is created.
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// An index of 0 or more asks for that track to play once the playlist and service are
			// both ready; -1 means no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		// Auto-play is armed only on a fresh launch that did not come from the notification. A
		// rotation, which brings saved state, or a notification tap therefore never restarts
		// playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, this decides where the playlist comes from. An expandable
		// playlist is loaded by the manager from its JSON file, and the result comes back later as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		if (!Radio242314_PlaylistManager.isBusy(this)) {
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Radio242314_track_types,
					R.array.Radio242314_track_files);
			if (playlistExpandable) {
				// Expandable playlists are loaded by the playlist manager
				refreshNeeded = true;
				// The value is sent as the manager's max age extra: 0 while restoring track info,
				// otherwise one day (86,400,000 ms).
				loadPlaylist(showingTrackInfo || reuseStreamInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// In onCreate both playlist and audioService are still null, so getPlaylistMode
				// below falls through to SEQUENTIAL for this freshly built playlist.
				expander.storageName = "Radio242314/radio_playlist_848985_666623_242314";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio242314_track_files,
						R.array.Radio242314_track_titles,
						R.array.Radio242314_track_descriptions,
						R.array.Radio242314_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();
				updatePlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh launch, because
			// restored state already carries them. The playlist itself arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Radio242314_track_types,
						R.array.Radio242314_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Shows the spinner only when the manager is expanding; if the menu is not created
			// yet, the request is kept in refreshPending.
			if (Radio242314_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// changes the hardware volume button actions
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the accent from the toolbar theme instead of using
		// a supplied color.
		applyToolbarColors(-1);
	}

	/**
	 * Picks the accent: from the toolbar theme when accent is -1 and the theme resolves, otherwise
	 * the given accent. If the theme does not resolve, the previous defaultColor, initially
	 * 0xDFFFFFFF, stays.
	 */
	private void applyToolbarColors(int accent) {
		if (accent == -1) {
			// Choose accent color from the toolbar theme
			int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// A theme reference of 0 means the attribute did not resolve, and defaultColor is left
			// unchanged.
			if (themeRef != 0) {
				accent = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeRef));
				defaultColor = accent;
			}
		}
		else {
			defaultColor = accent;
		}
		// textColor starts as the accent and is replaced by the theme-derived tint only when the
		// toolbar theme resolves.
		textColor = defaultColor;

		//Now, derive the text color
		int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			textColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeRef), defaultColor);
		}

		// Every control view and text gets defaultColor; each lookup is null-checked because the
		// controls come from an optional stub.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(defaultColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Last background color reported by onToolbarSwatchReady; it is also painted onto the controls
	 * container.
	 */
	private int toolbarColor;
	/**
	 * Fallback accent used until a theme or swatch supplies one: near-opaque white with 0xDF
	 * alpha.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;

	/**
	 * Called with a swatch from the toolbar image. A bgColor of -1 leaves the controls background
	 * alone, and the text color parameter, which shadows the field, becomes the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			View controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// If the swatch text color is -1, this falls back to the theme-derived accent, exactly as
		// in onCreate.
		applyToolbarColors(textColor);
	}

	/**
	 * Saves everything onCreate restores. The pending item is written only when a fetch is in
	 * flight, so a missing key restores as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is absent and onCreate restores it as 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves the list position and player state before the activity may be killed, and clears the
	 * retained-for-config-change flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainedForConfigChange = false;
	}

	/**
	 * Set when the framework asks for a non-config instance during a configuration change; onPause
	 * resets it to false.
	 */
	private boolean retainedForConfigChange;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the menu from the current flags. Share is shown as an action or removed, and refresh
	 * is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// When the refresh item exists, a spinner requested earlier (refreshPending) is expanded
		// now, and showRefreshing clears the pending flag.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass finishes the menu with the inflater; false is passed as its third
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Null whenever the menu has no refresh item; showRefreshing and hideRefreshing check it
	 * before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested but could not be shown yet because the refresh menu item
	 * did not exist.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh menu entry is offered; it is true for expandable playlists, and
	 * onCreateOptionsMenu reads it.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;

	/**
	 * Resolves the shuffle mode in priority order: the local playlist's mode, then the service's,
	 * and SEQUENTIAL when neither exists.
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
	 * Persists the list scroll position in the activity's private preferences, plus the player
	 * state name and current track index when a playlist exists.
	 */
	private void savePlaybackState() {
		if (playlistLayoutManager != null) {
			// NO_POSITION, for example an empty list or no fully visible row, is stored as 0 so
			// updatePlaylistView always scrolls to a valid start.
			int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * A preferences file shared by name, separate from getPreferences; it holds the REPEAT_MODE
	 * and PLAYLIST_MODE choices.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev666623.app848985.AudioActivity", //$NON-NLS-1$
				Context.MODE_PRIVATE);
	}

	/**
	 * True only when both exist and the service's playlist matches this one; most UI updates from
	 * the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Requests the refresh spinner. Without a menu item, the request is remembered in
	 * refreshPending until onCreateOptionsMenu runs; with one, it is shown and the flag cleared.
	 */
	private void showRefreshing() {
		refreshPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending request, so a later
	 * menu rebuild does not show it again.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Only for expandable playlists, the manager's status after returning to the foreground
	 * decides the next step: EXPANDED starts a new expansion, SAVED reloads with a one-day max
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus playlistLoadStatus = Radio242314_PlaylistManager.readStatus(this);
			if (playlistLoadStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistLoadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Treats a missing TelephonyManager as having phone service; only a reported PHONE_TYPE_NONE
	 * counts as none. It gates ringtone entries and ringtone setting.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Example: a tablet reporting PHONE_TYPE_NONE yields false, so the ringtone entry is
		// hidden and setAsSound rejects the ringtone type.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled on each show by
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; it survives recreation through the
	 * saved bundle and is cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before the progress dialog is shown and cleared
	 * when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; onDestroy and the progress dialog's cancel handler cancel it with
	 * interruption.
	 */
	MetadataTask infoTask;
	/**
	 * Read by isNewUrl to skip a stream known to fail; volatile makes a write on any thread
	 * visible to that read.
	 */
	volatile String lastBadUrl;

	/**
	 * Fills the track info dialog on every show, and for the progress dialog starts the fetch that
	 * ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Each optional section (artist, album, year, listener stats, description) shows its
		// heading, divider and text when its value is non-empty, and hides all three when it is
		// null or empty.
		case DialogIds.TRACK_INFO_DIALOG:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title falls back to the track_has_no_title string instead of
						// showing a blank line.
						textView.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView
							.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView
							.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView
							.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The restore is posted so it runs after the dialog lays out its new
							// text; trackInfoScrollY is the offset saved across rotation, or 0 for
							// a new dialog.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Starts the fetch that matches the pending item's kind: listener metadata for live
		// streams, asset info for bundled files, and stream info for other URIs.
		case DialogIds.GETTING_TRACK_INFO_DIALOG:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams with no URL, or with the URL that failed last, skip the network
				// request and show the dialog with empty info.
				if (item.type.isLiveStream()) {
					// isNewUrl is also false for a null URL, so that case takes the empty path
					// too.
					if (!isNewUrl(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
					} else {
						pendingItem = item;
						final MetadataTask2.ResultListener listener = new Radio242314$15(this, item);
						final MetadataTask2 metadataTask = new MetadataTask2(listener);
						infoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
				} else {
					pendingItem = item;
					final InfoCallback listener = new Radio242314$16(this, item);
					// An asset item is opened from the APK's assets, so its descriptor goes to the
					// asset task instead of a URL.
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							// Asset items live under the playlist folder when one is set: folder
							// "audio" and url "a.mp3" open "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								fileName = playlist.folder + "/" + fileName;
							// openFd throws IOException for a missing or compressed asset; the
							// catch then clears the request state and posts a handler on the main
							// thread.
							final AssetFileDescriptor descriptor = getAssets().openFd(
									fileName);
							assetInfoTask
									.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Radio242314$17(this, item));
							}
						}
					} else {
						// Non-asset, non-live items are fetched by URI through the stream info
						// task.
						final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog closes and the failure is shown.
				if (mainHandler != null) {
					mainHandler.post(new Radio242314$18(this));
				}
			}
			break;
		}
	}

	/**
	 * False for a null URL and for the last failing URL. Example: lastBadUrl "x" and url "x"
	 * returns false, so no request is sent.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * May be called from a task callback. It clears the request state at once and does all dialog
	 * work on the main thread through mainHandler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DialogIds.GETTING_TRACK_INFO_DIALOG);
					// The comparison with StreamInfo.empty() is by identity, so only that exact
					// empty instance takes the plain branch.
					if (info != null && info != StreamInfo.empty()) {
						final String lineSep = System.getProperty("line.separator"); //$NON-NLS-1$

						// With a song title, the dialog title is the item title, two line
						// separators and the song, for example "Station", a blank line, then
						// "Artist - Song".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The listener stats become one multi-line block: online or offline
						// status, current and unique listeners, peak, maximum and bitrate, each on
						// its own line.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSep
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so their sections hide, and the scroll
					// resets to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(DialogIds.TRACK_INFO_DIALOG);

					isNewUrl(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A handled item sets consumed; anything else, including the shuffle entries, which leave
	 * consumed false, is also offered to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The list position is saved first, so the rebuilt list scrolls back to the same row after
		// expansion.
		case R.id.refresh:
			savePlaybackState();
			refreshPlaylist();
			consumed = true;
			Radio242314.getEventName();
			getActivityTitleForAnalytics();
			break;
		// Share text comes from the service's now-playing text plus a shareable URI while a track
		// is loaded, otherwise from the playlist's current item, and finally from the app label.
		case R.id.share:
			String text = ""; //$NON-NLS-1$
			// A now-playing text that is empty or equals no_track is dropped, so only a real title
			// is wrapped in listening_to.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title == null || title.length() <= 0
						|| title.equals(getString(R.string.no_track))) {
					title = ""; //$NON-NLS-1$
				}
				else {
					title = getString(R.string.listening_to, title);
				}
				text = title;
				// include url if set
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (text.length() > 0) {
						text += " "; //$NON-NLS-1$
					}
					text += current.uri;
				}
			} else {
				// if player is stopped, try to get track name from playlist
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Reached only when the playlist has a current index, that is, not -1.
					AudioItem current = playlist.getCurrentItem();
					text = describeItem(current);
				}
			}
			// Example: with no service track and no current item, the text becomes listening_to
			// with the app name from appLabelId.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeColors.nameFor(this,
						appLabelId));
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain"); //$NON-NLS-1$
			share.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(share);
			consumed = true;
			break;
		// There is no lookup here; this entry always shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		// The stop action is sent only when a service reference is held; the item is consumed
		// either way.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			consumed = true;
			break;
		default:
			break;
		}

		if (!consumed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any info fetch and the blink timer before the superclass tears the activity down,
	 * and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}

		super.onDestroy();
	}

	boolean autoPlayPending;

	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is forwarded as
	 * MAX_AGE_MILLISECS, and the outcome returns as a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent(
				"com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.action.LOAD", null,
				this, Radio242314_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
				"Radio242314_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The result returns as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and either one hides the spinner shown at the end.
	 */
	private void refreshPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio242314_PlaylistManager.class);

		// A playlist holding only the storage name and modes is registered as the manager's
		// current playlist before the EXPAND intent is sent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageName = "Radio242314/radio_playlist_848985_666623_242314";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerName = getClass().getName();
		Radio242314_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resource array IDs are sent rather than their contents, so the manager reads the files,
		// titles, descriptions and types itself.
		intent.putExtra(
				"com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio242314_track_files);
		intent.putExtra(
				"com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio242314_track_titles);
		intent.putExtra(
				"com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio242314_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio242314_track_types);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
				"Radio242314_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED branch of the
		// receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshing();
	}

	/**
	 * Attaches or refreshes the adapter, restores the saved scroll row, and then performs any
	 * pending auto-play.
	 */
	private void updatePlaylistView() {
		if (playlistView == null)
			return;
		// The adapter is created once; later calls only swap its playlist, so listeners and the
		// row layout stay the same.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio242314));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition(position);
		}
		// Auto-play needs both a playlist and a bound service; otherwise the request stays armed
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			// An explicit track request is consumed even when it does not play. Example: with the
			// service paused on this same playlist, isPreparing() || (isPaused() && !samePlaylist)
			// is false, nothing starts, and autoPlayTrack still becomes -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				// Same test for the default request, which starts at track 0.
				final boolean samePlaylist = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			} else {
				// With no request pending, autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Track index from the AutoPlayTrack extra; -1 means no request or one already consumed.
	 */
	int autoPlayTrack = -1;

	/**
	 * Handles the control buttons. Play, pause and stop go to the service; prev and next go to the
	 * service only when it is playing this playlist, and otherwise move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this playlist before the play action, so the index in
					// the intent refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this,
							audioService.getClass());
					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
					startService(intent);
					Radio242314.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				} else {
					// When the service is on another playlist, only the local cursor moves and the
					// rows are redrawn so the highlight follows.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else{
						Toast toast = Toast
								.makeText(
										this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else{
						Toast toast = Toast
								.makeText(
										this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// A toggle between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
				// counts as OFF, so the next mode is ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Ignores null or empty messages, and reuses a single Toast so repeated toggles update the
	 * same toast instead of creating new ones.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Applies the mode to the service and to the local playlist, then persists its name under
	 * REPEAT_MODE. The mode must not be null, because name() is called on it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so the mode changes silently; button callers pass a message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be a different
	 * object, then persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null)
		{
			final Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
				playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Each run flips titleBlinkVisible and applies it, so successive runs alternate the time text
	 * between visible and invisible.
	 */
	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = titleBlinkVisible ? View.VISIBLE
						: View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	};
	/**
	 * Declared after blinkRunnable so that runnable is already assigned when this field
	 * initializer runs; swapping the two fields would pass null.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(blinkRunnable);

	/**
	 * Stops the timer and forces the time text visible, so a blink that stopped halfway never
	 * leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The playlist is registered with the manager before the SAVE request is sent, and the file
	 * name matches the one loadPlaylist reads.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.action.SAVE", null,
				this, Radio242314_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
				"Radio242314_playlist.json");
		Radio242314_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track and state
	private void applyLoadedPlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// When the service holds another object that does not match the loaded list, the
				// service is left untouched.
				if (!current.equals(playlist)) {
					if (!current.matches(loaded)) {
						return;
					}
					// Keeps the service playlist's index if it still points at the item being
					// played; otherwise it searches the loaded list by item and then by URI.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) is not applied, and the loaded list keeps
					// its own current index.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The service state is copied only when the service already had a playlist; a null
				// service playlist gets the loaded list without it.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the manager's results. Loaded and expanded playlists replace the local one and are
	 * pushed to the service, a failed load starts an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist before it is replaced: true when the service
				// holds no playlist or one that matches the current list.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				final Playlist.RepeatMode REPEAT_MODE_DEF = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the new list keeps the previous list's
				// shuffle mode, while repeat resets to OFF.
				final Playlist.ShuffleMode SHUFFLE_MODE_DEF = getPlaylistMode();

				final Playlist playlist = Radio242314_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio242314.this.playlist = playlist;
					Radio242314.this.playlist.repeatMode = REPEAT_MODE_DEF;
					Radio242314.this.playlist.shuffleMode = SHUFFLE_MODE_DEF;
					applyLoadedPlaylist(Radio242314.this.playlist);
					updatePlaylistView();
					// The loaded list is saved back through the manager; PLAYLIST_SAVED is
					// registered in onStart but no branch here acts on it.
					savePlaylist();
					// Re-hands the list because applyLoadedPlaylist may have returned early for a
					// non-matching service playlist; samePlaylist guarantees the service is not
					// null here.
					if (samePlaylist) {
						audioService.setPlaylist(Radio242314.this.playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// If the service is paused on this playlist, blinking resumes so the paused
					// state stays visible after the list swap.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from resources.
				refreshPlaylist();
			} else if ("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				final Playlist.RepeatMode REPEAT_MODE_DEF = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode SHUFFLE_MODE_DEF = getPlaylistMode();

				final Playlist playlist = Radio242314_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio242314.this.playlist = playlist;
					Radio242314.this.playlist.repeatMode = REPEAT_MODE_DEF;
					Radio242314.this.playlist.shuffleMode = SHUFFLE_MODE_DEF;
					applyLoadedPlaylist(Radio242314.this.playlist);
					updatePlaylistView();
					if (samePlaylist) {
						audioService.setPlaylist(Radio242314.this.playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden even when the manager returned no playlist, so the spinner never stays
				// expanded.
				hideRefreshing();
			} else if ("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent
						.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = Enum.valueOf(
							PlaylistStatus.class, statusStr);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only while it is playing this
	 * playlist.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is read from the service only when the view is not cached yet;
				// playTrack and onStop clear the cache so the next sync picks up the new title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeText;
				// A position of -1 means the service has none yet, and it is shown as "0:00".
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				} else {
					timeText = "0:00"; //$NON-NLS-1$
				}
				setCurrentTimeText(timeText);

				// Starts the one-second progress loop only while playing; progressUpdater
				// reschedules itself from then on.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				String timeText;
				timeText = "0:00"; //$NON-NLS-1$
				setCurrentTimeText(timeText);
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		Radio242314.getEventName();
		getActivityTitleForAnalytics();
	}

	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * Moves the cursor and asks the service to play the row. The item is read from the adapter, so
	 * playlistView must exist.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Auto-play is turned off in the service before the play intent, which names the
				// position explicitly.
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes syncPlaybackUi read the new track's title.
				trackTitleView = null;
				// The same play intent doubles as the bind intent when not bound; the connection
				// callback then syncs the UI, otherwise syncing happens now.
				if (!audioServiceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Shows the service position every 1000 ms and stops rescheduling once the service is no
	 * longer playing. A seek bar, when present, receives the raw position, including -1.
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
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					// Without a seek bar, the loop is posted on the time view, which
					// setCurrentTimeText has just looked up.
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the row's context menu. The position is stored as each entry's item id and the group
	 * id selects the action, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO_GROUP, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries need a phone; with the shown flag values only the track info and
			// share entries are ever added.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_RINGTONE_GROUP, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION_GROUP, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ALARM_GROUP, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE_GROUP, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * These group ids also serve as runtime permission request codes, so
	 * onRequestPermissionsResult switches on the same values.
	 */
	private static final int MENU_RINGTONE_GROUP = 1;
	private static final int MENU_NOTIFICATION_GROUP = 2;
	private static final int MENU_ALARM_GROUP = 3;
	private static final int MENU_SHARE_GROUP = 4;

	/**
	 * Fixed configuration: only sharing is enabled; the three sound entries stay off.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareActionVisible = true;

	/**
	 * Separate group for the track info entry, outside the 1 to 4 range used as permission codes.
	 */
	static final int MENU_TRACK_INFO_GROUP = 6;

	static final int MENU_PLAY_STREAM_GROUP = 11;
	static final int MENU_DOWNLOAD_GROUP = 12;
	static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
	static final int MENU_PLAY_GROUP = 14;
	static final int MENU_CACHE_PLAY_GROUP = 15;
	static final int MENU_PAUSE_GROUP = 16;
	static final int MENU_STOP_GROUP = 17;
	static final int MENU_RESET_POSITION_GROUP = 18;
	static final int MENU_DELETE_CACHE_GROUP = 19;

	/**
	 * The item id carries the playlist position written by onCreateItemContextMenu; -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Only the item is stored; showing the progress dialog makes onPrepareDialog start the
			// fetch.
			case MENU_TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DialogIds.GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Sound entries first need system write-settings permission (API 23 and up), then
			// storage permission, and only then setAsSound.
			case MENU_RINGTONE_GROUP:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(MENU_RINGTONE_GROUP, position);
					} else {
						requestWriteSettingsAndSetAs(MENU_RINGTONE_GROUP,
								position);
					}
					return true;
				}
				break;
			case MENU_NOTIFICATION_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(
								MENU_NOTIFICATION_GROUP, position);
					} else {
						requestWriteSettingsAndSetAs(
								MENU_NOTIFICATION_GROUP, position);
					}
					return true;
				}
				break;
			case MENU_ALARM_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(MENU_ALARM_GROUP, position);
					} else {
						requestWriteSettingsAndSetAs(MENU_ALARM_GROUP,
								position);
					}
					return true;
				}
				break;
			// Sharing always consumes the event; it shows a toast when there is no playlist or no
			// item.
			case MENU_SHARE_GROUP:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						// see if an item is selected
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							// An item without title or URI falls back to the app label text.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeColors.nameFor(this,
										appLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
					return true;
				}
				break;
				// Only playable, non-live items are downloaded, either through the bound cache
				// service or by starting it with a DOWNLOAD intent that has auto-play off.
				case MENU_DOWNLOAD_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isPlayable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri);
								} else {
									// Start download directly and let the service start later
									final Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					return true;
				}

				// Cancelling needs the bound cache service; without it, nothing happens and the
				// event is still consumed.
				case MENU_CANCEL_DOWNLOAD_GROUP: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}

				// Stops only when the service is playing this playlist at exactly this position.
				case MENU_STOP_GROUP:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (samePlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final String action = audioService.getStopAction();
							final Intent stopIntent = new Intent(action, null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;

				// Plays the row like a tap; the break falls through to the shared return true
				// below.
				case MENU_CACHE_PLAY_GROUP: {
					playTrack(position);
					Radio242314.getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Downloads the item and hands the cache service a PendingIntent that starts
				// playback at this position once the file is ready.
				case MENU_PLAY_STREAM_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isPlayable() && !audioItem.type.isLiveStream()) {
								// Fresh request codes keep each PendingIntent distinct, because
								// with flags 0 an identical request code and intent would return
								// the existing PendingIntent.
								final int autoplayRequestCode = IdGenerator.nextId();
								final Playlist currentPlaylist = playlist;
								final String title = audioItem.title;
								final Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
									playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242314_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
								}
								// A second PendingIntent lets the service reload this playlist
								// from its JSON file before playing.
								final Intent loadPlaylistIntent = Radio242314_PlaylistManager.createLoadIntent(this,
										"Radio242314_playlist.json");
								PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
										IdGenerator.nextId(), loadPlaylistIntent, 0);
								playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
								PendingIntent playPendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
									} else {
										final Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(serviceIntent);
									}
									Radio242314.getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				}

				case MENU_PLAY_GROUP:
				{
					playTrack(position);
					Radio242314.getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PAUSE_GROUP:
				{
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (samePlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final String action = audioService.getPauseAction();
							final Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				}

				// Resets the saved progress. When this exact track is playing it is stopped first,
				// and the rows are redrawn if anything changed.
				case MENU_RESET_POSITION_GROUP: {
				      if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean stopRequired = samePlaylist;
						if (samePlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					    if (audioCacheService != null) {
						    String url = playlist.getItemUri(position);
						    audioCacheService.setProgress(url, 0);
						    // A zeroed cache progress also counts as a change that needs a redraw.
						    stopRequired = true;
					    }
					    if (stopRequired) {
						    final RecyclerView.Adapter adapter = playlistView.getAdapter();
						    if (adapter != null)
						        adapter.notifyDataSetChanged();
					    }
					 }
					  return true;
				}

				// Deletes through the bound cache service, or starts the service with a DELETE
				// intent when not bound.
				case MENU_DELETE_CACHE_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								final Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					return true;
				}

				default:
					return super.onContextItemSelected(item);
			}
			// Reached by cases that break instead of returning, such as the play entries and
			// disabled sound entries.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * @return true below API 23, or if the user has granted the
	 *         WRITE_SETTINGS permission to us
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Remembers the pending sound request and asks for confirmation; OK opens the system
	 * write-settings screen, and onActivityResult continues the chain.
	 */
	private void requestWriteSettingsAndSetAs(int featureId, int itemId) {
		pendingPermissionRequest = featureId;
		pendingPermissionType = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Targets this package's own settings page, so the user lands directly
							// on its toggle.
							intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
							startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
							break;
						// Any other button is treated like cancel and drops the pending request.
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});

	}

	/**
	 * Request code for the write-settings screen; it lies outside the 1 to 4 codes used for
	 * storage permission.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * After the write-settings screen closes, the permission is checked again, since the result
	 * code alone does not say whether it was granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTION_MANAGE_WRITE_SETTINGS:
			if (!canWriteSettings()) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			} else {
				// The chain continues with the storage permission only if both pending values
				// survived, that is, were not cleared by a cancel.
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStorageAndSetAs(pendingPermissionRequest, pendingPermissionType);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the sound group ids. A grant sets the sound for the remembered position,
	 * and the pending pair is cleared in every case, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_NOTIFICATION_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_ALARM_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Stores the pair again, since it is also called directly from the menu; the sound is set at
	 * once if storage permission is already granted.
	 */
	private void requestStorageAndSetAs(int featureId, final int itemId) {
		pendingPermissionRequest = featureId;
		pendingPermissionType = itemId;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If the user refused before, an explanation dialog comes first and only its OK button
		// sends the request.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The pending group id is used as the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								case DialogInterface.BUTTON_POSITIVE:
									// Yes
									ActivityCompat.requestPermissions(Radio242314.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						featureId);
			}
		} else {
			// Permission has already been granted
			switch (featureId) {
			// Maps the group to the RingtoneManager type; any other group does nothing.
			case MENU_RINGTONE_GROUP:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION_GROUP:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM_GROUP:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Mirrors the service's broadcasts in the UI, but ignores all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string, since the extra is not
				// checked first.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// Preparing shows the pause control, stops blinking and resets the seek bar and
				// time to zero for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00"); //$NON-NLS-1$
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play control and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				// Stopped resets the progress and blanks the title, unless the title already reads
				// no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00"); //$NON-NLS-1$
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so per-row status follows the player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 when missing and is formatted as the
				// elapsed time.
				if (seekBar != null) {
					int progress = intent.getIntExtra(
							"com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra(
							"com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title is not no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
				// Error messages replace the title and stay there until the next title update.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Set on connection; onDestroy sets it to null, while a disconnect only clears
	 * audioServiceBound.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	/**
	 * Set when a bind is started, before the callback arrives, so onStart does not bind twice and
	 * onStop still unbinds.
	 */
	private boolean bindRequested = false;

	/**
	 * On connect, the playlist is reconciled with the service, the UI is synced and any pending
	 * auto-play is performed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			audioServiceBound = true;
			syncPlaybackUi();

			if (audioService != null) {
				// A service already paused on this playlist resumes the blinking time at once.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches is adopted as the local instance so
				// both share one cursor; a non-empty one that does not match is left alone, and an
				// empty or null one receives this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// The service already holds this playlist, so use its instance
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(Radio242314.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play is allowed when the service is stopped, or paused on another playlist;
				// a paused playlist that matches this one is never restarted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// The request is consumed whether or not it plays, so a later connection will not
				// replay it.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private boolean cacheServiceBound;

	/**
	 * Each connection sets the cache files and starts a new CacheSyncTask that reconciles cache
	 * state with the playlist.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetchCache("Radio242314_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio242314.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag so the next onStart binds again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};

	private AudioCacheService audioCacheService;

	/**
	 * False for a null or empty name or without a cache service; otherwise it checks whether the
	 * cache path that the service returns exists on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private int lastRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private boolean titleBlinkVisible = false;

	/**
	 * Last text given to setTrackTitle; it is saved across recreation and compared with no_track
	 * by the receiver.
	 */
	private String statusText;

	/**
	 * Records the text before the view lookup, so it is kept and restored later even while the
	 * view is missing.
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
	 * Looks the time view up once and caches it; the blink runnable and the progress loop use the
	 * same field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Names the sound type for messages; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Hands the item to SetRingtoneService after checks in order: external storage mounted,
	 * playlist present, valid index, not a live stream, and a phone for ringtones. Each failure
	 * shows its own toast.
	 */
	private void setAsSound(int itemOrdinal, int type) {
		// check if external storage is available
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			Playlist playlist = Radio242314.this.playlist;
			if (playlist != null) {
				// get the selected item
				AudioItem audioItem = playlist.isValidIndex(itemOrdinal) ? playlist
						.getItem(itemOrdinal) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed without a phone; only the
						// ringtone type needs one.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							// set sound
							Intent service = new Intent(this,
									SetRingtoneService.class);
							// The folder is sent with the item so the service can resolve an asset
							// path, in the same way onPrepareDialog prefixes asset names.
							service.putExtra(
									"com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", audioItem);
							service.putExtra(
									"com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra(
									"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
							startService(service);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" leaving out empty parts, e.g. "T (Al, Ar)", "T (Ar)" or
	 * "T (Y)". It adds the URL when the item allows it, and uses the URL alone when there is no
	 * title. A non-empty result is wrapped in listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String text = ""; // $NON-NLS-1$
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				// The parentheses are added only if album, artist or year is non-empty, so a title
				// with none of them stays as "T".
				if (album != null && album.length() > 0 || artist != null
						&& artist.length() > 0 || year != null
						&& year.length() > 0) {
					text += " ("; // $NON-NLS-1$
					if (album != null && album.length() > 0) {
						text += album;
						if (artist != null && artist.length() > 0) {
							text += ", " + artist; // $NON-NLS-1$
						}
						if (year != null && year.length() > 0) {
							text += ", " + year; // $NON-NLS-1$
						}
					} else if (artist == null || artist.length() <= 0) {
						if (year != null && year.length() > 0) {
							text += year;
						}
					} else {
						text += artist;
						if (year != null && year.length() > 0) {
							text += ", " + year; // $NON-NLS-1$
						}
					}
					text += ")"; // $NON-NLS-1$
				}
				// The URL is appended after a space only for items that allow sharing it.
				if(audioItem.hasShareableUri())
				{
					if (text.length() > 0)
						text += " "; //$NON-NLS-1$
					text += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text += audioItem.uri;
				}
			}
		}
		// A non-empty result is wrapped in listening_to here, so callers must not wrap it again.
		if (text.length() > 0)
			text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * With true, pause is shown only if the service is playing this playlist; otherwise play is
	 * shown. With false, play is always shown and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean mustShowPlayButton) {
		final boolean play = mustShowPlayButton && isPlayingThisPlaylist();
		if (mustShowPlayButton) {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(play ? View.GONE : View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		} else {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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

	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Binds the services and registers the receivers, each only if not already done, then syncs
	 * the UI with any service reference still held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Player type preferences are read on every start, so changes made elsewhere apply on
		// return.
		podcastPrefs = PodcastPreferences.getPlayerType(this);

		// The START action with player type 3 is used only for binding here; bindRequested
		// prevents a second bind before the callback.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The boolean returned by bindService is stored as the bound flag, so a bind the
			// system refuses is retried on the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
		// through the same manager reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// The filter covers the manager's outcomes: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242314.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// On the first start the service is not connected yet, so this does nothing and
		// onServiceConnected syncs later.
		syncPlaybackUi();
	}

	private CacheSyncTask cacheSyncTask;

	private CacheHelper playlistLoadTask;

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds, unregisters
	 * and forgets cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes to the same
		// playlist file are not requested at once.
		if (playlistExpandable && !Radio242314_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if a bind was requested even before the connection arrived, since bindService
		// succeeded at that point.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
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
		// Cached views are dropped, so the next start and sync look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	/**
	 * Dialog ids for the legacy managed-dialog API (showDialog, removeDialog, onPrepareDialog).
	 */
	private static final class DialogIds {
		static final int TRACK_INFO_DIALOG = 2;
		static final int GETTING_TRACK_INFO_DIALOG = 3;
	}

	/**
	 * Creates each managed dialog once per id; onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DialogIds.TRACK_INFO_DIALOG:
			// Inflated with no parent because the AlertDialog supplies the container; the
			// reference is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			final android.support.v7.app.AlertDialog dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							// OK and cancel both clear the flag, so the dialog is not reshown
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;

						}
					}).create();
			return dialog;
		// An indeterminate progress dialog; the fetch itself is started in onPrepareDialog, not
		// here.
		case DialogIds.GETTING_TRACK_INFO_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel stops the running task, clears the request and removes the
							// dialog, so the next show creates a new one and starts a new fetch.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DialogIds.GETTING_TRACK_INFO_DIALOG);
							}
						}
					});

			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs the same ad load as onCreate, into the same container.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Checks the cached state of every playlist item against the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute(); doInBackground reads the activity's fields
		 * from the background thread.
		 */
		Radio242314 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			final AudioService service = activity.audioService;
			final AudioCacheService cacheService = activity.audioCacheService;
			boolean changed = false;
			// Nothing is done unless both the playlist and the cache service are available; the
			// result then stays false and no redraw happens.
			if (playlist != null && cacheService != null) {
				boolean storageAvailable = CachePrefs.isCacheEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				// With a player, availability is reconciled and playback states are also updated;
				// without one, only availability is reconciled.
				if (service != null) {
					boolean samePlaylist = playlist.matches(service.getPlaylist());
					// For another playlist, an empty item stands in as the current one, so no row
					// counts as current.
					AudioItem current = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Checks isCancelled on every item so onStop can end a long sweep early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// A cached file marked available is marked unavailable if the
								// cache is disabled or the file is gone.
								if (cacheItem.available) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.path))) {
										cacheService.setAvailable(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry that is not marked available becomes
									// available when its file exists, and otherwise falls back to
									// NONE.
									if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
										cacheService.setAvailable(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued items start downloading only with auto-download enabled,
								// and only for playable, non-live items.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A row still marked PLAYING or STREAMING that is not the
									// current track of this playlist is set to STOPPED.
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!service.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isCached(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// Without a player only availability is fixed: a valid entry is
								// skipped, a missing file marks it unavailable, and a downloaded
								// entry becomes available again or resets to NONE.
								if (cacheItem.available) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
										continue;
									}
									cacheService.setAvailable(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
										cacheService.setAvailable(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Returns whether any cache status changed, so onPostExecute can skip an unneeded
			// redraw.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the rows only if something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
