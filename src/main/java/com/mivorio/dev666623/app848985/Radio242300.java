/*
 * Shows a radio station list in a RecyclerView, playing through a bound AudioService and
 * downloading through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio242300_PlaylistManager, which hands results back
 * through a static slot and local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for the list and, when it matches, for the service. Buttons and menus mostly send
 * action intents to the services, while AudioServiceReceiver and a one-second runnable keep the
 * controls in step. onStart binds and registers everything and onStop undoes it; track info flows
 * from context menu to progress dialog, background lookup, callback and info dialog.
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
 * The adapter reports row taps through onItemClick and asks for row context menus through
 * onCreateItemContextMenu; both receive a track position that indexes the current playlist.
 */
public class Radio242300 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String ANALYTICS_TYPE = "Radio";
	/**
	 * Static, so every instance shares one helper; here it only answers isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper libraryHelper = new MivorioActivity.ActivityHelper();
	private static boolean appEnabled = true;
	/**
	 * -1 until onCreate resolves it through ThemeColors.appLabelRes; the share paths turn it into
	 * the app name used when no track text exists.
	 */
	int appLabelId = -1;

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	private int toolbarColor;
	private String statusText;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when showRefresh runs before the menu exists, so onCreateOptionsMenu starts the spinner
	 * later; it is also saved and restored across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh action stays in the menu; set from the playlist's need for expansion in
	 * onCreate or restored from the bundle.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be visible; saved so the dialog content survives
	 * recreation, and cleared by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the two must differ so their
	 * switches can tell them apart.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved as a parcelable, and a non-null value after restore
	 * means the progress dialog was up.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	MetadataTask currentTask;
	/**
	 * Compared by isNewUrl to skip a metadata fetch for that uri; saved and restored with the
	 * instance state.
	 */
	volatile String lastBadUrl;
	private MenuItem refreshItem;
	/**
	 * Sound type for a pending request: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * value serves as the storage permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track row for that pending request, -1 when none; the permission, settings and dialog paths
	 * reset both fields to -1 once they finish.
	 */
	private int pendingRequestCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Default tint until applyToolbarColor replaces it from the theme or the toolbar swatch.
	 */
	private int baseColor = (0xDFFFFFFF);
	private int activeThemeColor = (0xDFFFFFFF);
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Gate the ringtone, notification and alarm entries: onCreateItemContextMenu adds each only
	 * when its flag is true, and onContextItemSelected acts only then.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * Gates the per-track share entry and its handler.
	 */
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean showShareAction = true;
	/**
	 * Created with the activity on its thread, so runnables posted from lookup callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	/**
	 * serviceBinding is raised before bindService so onStart doesn't bind twice while the
	 * connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private boolean blinkVisible = false;
	/**
	 * Row to start from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
	 * refreshList or the service connection, whichever first sees both a playlist and the service.
	 */
	private int autoPlayTrackIndex = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Cache reconciliation started when the cache service binds and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	private CacheHelper cacheHelper;

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the fixed key "material".
		return libraryHelper.isParentReachable(this, "material");
	}

	/**
	 * Pins the share action when allowed, otherwise removes it. The refresh item is kept and
	 * remembered only when needRefresh is set, and a spinner requested earlier through showRefresh
	 * starts now; otherwise refreshItem is cleared, so later show and hide calls only track the
	 * flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefresh();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows progress by expanding the refresh item's action view. refreshInProgress stays true
	 * only while the spinner is owed to a menu not built yet; onCreateOptionsMenu calls back here
	 * once it is.
	 */
	private void showRefresh() {
		if (refreshItem == null) {
			// The menu is not ready yet; start the progress once it is
			refreshInProgress = true;
		}
		else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
	}

	/**
	 * Clears refreshInProgress even without a menu item, so a menu built later does not start a
	 * spinner that is no longer wanted.
	 */
	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Unhandled ids, including repeat choices made with no playlist, go to the superclass, whose
	 * answer is returned; handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position first so refreshList can restore it once the expanded
			// playlist arrives, then restarts expansion through the playlist manager, which also
			// shows the spinner.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				analyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			// Shuffle counts as handled even with no playlist, because setShuffleMode also updates
			// the service and stores the preference.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			// With a track in the service, the text is its now playing text wrapped in
			// listening_to, unless empty or equal to no_track, then the item's uri if shareable,
			// joined by one space. Otherwise the playlist's current item goes through
			// nowPlayingText. An empty result falls back to listening_to with the app name.
			case R.id.share:
				String message = "";
				boolean playing = audioService != null && (audioService.hasTrack());
				if (playing) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, currentTrack);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = nowPlayingText(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					String appName = ThemeColors.nameFor(this, appLabelId);
					message = getString(R.string.listening_to, appName);
				}
				// A plain-text ACTION_SEND lets the user pick any sharing target.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}

	/**
	 * Each control forwards to the service as an action intent when it can. Prev and next move the
	 * service only when it holds this playlist; otherwise they move the local cursor and redraw,
	 * or warn when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// The playlist is handed to the service first, so the TRACK_INDEX extra (current
			// index, or 0 with no playlist) refers to the right list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE, 3);
					startService(intent);
					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isThisPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isThisPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The configured repeat mode is the starting point of the cycle
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing
				// and toasting the new mode; with no playlist the cycle starts from OFF.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// configChanging is raised when the activity instance is kept for a configuration change
		// and lowered again in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate reads back: pending lookup item, last rejected url, dialog flags
	 * and text, refresh flags and status text. The item is stored only when present, so a restore
	 * yields null and no progress dialog.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is up; otherwise
		// the last stored value is written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Turns playlist manager broadcasts into playlist changes. LOADED and EXPANDED both replace a
	 * non-null result, force repeat OFF, keep the current shuffle mode, sync the service and
	 * redraw; only LOADED also saves and refreshes the player controls. NOT_LOADED falls back to
	 * expansion, and EXPANDED or ERROR_EXPANDING hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean expanding = false;
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so the comparison is against the old
				// local playlist: the service follows only if it has no playlist or is on a
				// matching one.
				boolean syncService = false;
				if (audioService != null) {
					Playlist existing = audioService.getPlaylist();
					syncService = existing == null || existing.matches(playlist);
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still current, so its shuffle mode carries over
				// to the new one.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio242300_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded playlist is put back into the manager's slot and saved with its
					// new modes.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerState();
					// A paused service starts the blinking time display right away.
					if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or rejected saved playlist is rebuilt by expansion, which asks the
				// manager to save after expanding.
				expandPlaylist();
			}
			else if ("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				expanding = true;
				boolean syncService = false;
				if (audioService != null) {
					Playlist existing = audioService.getPlaylist();
					syncService = existing == null || existing.matches(playlist);
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Radio242300_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
			}
			else if ("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name outside
					// the enum; only ERROR_EXPANDING changes anything here, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							expanding = true;
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
			if (expanding) {
				hideRefresh();
			}
		}
	}

	// Hands the reloaded playlist to the service, keeping the position of the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist existing = audioService.getPlaylist();
			// The position work runs only when the service's playlist is not equal to the
			// activity's; a non-matching list means the service is on other content, and the
			// method returns without touching it.
			if (existing != null) {
				if (!existing.equals(playlist)) {
					if (!existing.matches(newPlaylist)) {
						return;
					}
					// If the stored index still holds the item the service reports, that index is
					// reused in the new list; otherwise the item is searched by item, then by uri.
					// Example: stored index -1 and the playing item found at 2 in the new list
					// gives 2. A miss leaves the new list's own index.
					int activeTrackIndex = existing.getCurrentIndex();
					if (activeTrackIndex == -1 || !AudioItem.areSame(existing.getItem(activeTrackIndex), audioService.getCurrentItem())) {
						AudioItem activeTrack = audioService.getCurrentItem();
						if (activeTrack != null) {
							activeTrackIndex = newPlaylist.indexOf(activeTrack);
							if (activeTrackIndex == -1) {
								activeTrackIndex = newPlaylist.indexOfUri(activeTrack.uri);
							}
						}
						else {
							activeTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(activeTrackIndex)) {
						newPlaylist.setCurrentIndex(activeTrackIndex);
					}
				}
				// The service's playback state is copied into the new list whenever the service
				// already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Item ids carry the track position and group ids the action, as set up in
	 * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass, and every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Only remembers the item and opens the progress dialog; onPrepareDialog starts the
			// lookup for pendingItem.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						final boolean isLiveStream = audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
			// The three sound entries share one flow, with codes 1, 2 and 3 for ringtone,
			// notification and alarm. On API 23 and up, without the write settings grant, the user
			// is sent to the system screen first and the request resumes in onActivityResult.
			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case MENU_NOTIFICATION_SOUND:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case MENU_ALARM_SOUND:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Sharing uses nowPlayingText for the chosen row, falling back to the app name; a
			// missing playlist or item only shows a toast.
			case MENU_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String message = nowPlayingText(audioItem);
							if (message.length() == 0) {
								String appName = ThemeColors.nameFor(this, appLabelId);
								message = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						break;
					}
				}
				break;
			// Only downloadable items that are not live streams are fetched. The play intent built
			// below names this row, the playlist id, the manager prefix, an optional title and a
			// PendingIntent that loads the playlist file through the manager.
			case MENU_CACHE_DOWNLOAD_NOW:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from IdGenerator.nextId(). This
						// matters because with flags 0 an existing PendingIntent with the same
						// code and an equal intent would be reused, along with its old extras.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// Starts playback once the download has finished
						Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX, itemId);
						playIntent.putExtra(PLAYER_TYPE, 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242300_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
						}
						Intent loadIntent = Radio242300_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service takes the request directly; otherwise the same
							// uri, autoplay flag and pending play go in an explicit DOWNLOAD
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlay);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							analyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues the download without autoplay, by direct call when bound or by a DOWNLOAD
			// intent with AUTOPLAY false.
			case MENU_CACHE_DOWNLOAD_LATER:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case MENU_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_PLAY:
				playTrack(itemId);
				analyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Play next behaves exactly like play: the row starts right away.
			case MENU_PLAY_NEXT:
				playTrack(itemId);
				analyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds a matching playlist whose current
			// index is this row; autoplay is switched off before the intent is sent.
			case MENU_PLAY_PAUSE:
				if (audioService != null && playlist != null) {
					boolean currentlyPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (currentlyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case MENU_PLAY_STOP:
				if (audioService != null && playlist != null) {
					boolean currentlyPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (currentlyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Stops playback first when this row is current, then resets the row's cache progress
			// to 0; the list redraws when playback was stopped or progress reset.
			case MENU_CANCEL_CACHE:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean currentlyPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (currentlyPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes to the bound cache service or, when unbound, by a DELETE intent with
			// the item uri.
			case MENU_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores type and row first, since the rationale dialog and the permission callback read them
	 * back. Without storage permission it asks, showing a rationale first when Android advises
	 * one, with the type as request code; with permission, the sound is set at once and the
	 * pending fields cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingRequestCode = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored type, so
										// onRequestPermissionsResult can tell which sound to set.
										ActivityCompat.requestPermissions(Radio242300.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRequestCode = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingRequestCode = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			switch (type) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}

    /**
     * Codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets that sound for
     * the stored row. An empty or denied result does nothing, and the pending fields are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestCode = -1;
    }

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so the
	 * answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult checks; the pending type and row survive until then, while the negative
	 * button or cancel clear them.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingRequestCode = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestCode = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestCode = -1;
					}
				});
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones. Passing all, it sends the item, playlist folder and type to
	 * SetRingtoneService; each failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without telephony; only ringtones
					// need a phone radio.
					boolean isPhone = isPhoneCapable();
					if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Assumes a phone when TelephonyManager is missing; otherwise PHONE_TYPE_NONE means no
	 * telephony.
	 */
	private boolean isPhoneCapable() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then reads the row from the adapter; nothing plays unless both
	 * the item and the service exist. Clearing trackTitleView makes the next syncPlayerState
	 * reload the title. If not bound, it binds with the play intent and the connection callback
	 * syncs instead.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(TRACK_INDEX, trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlayerState();
				}
			}
		}
	}

	/**
	 * Each entry uses the action as group id and the row position as item id, which is how
	 * onContextItemSelected recovers both. The info entry needs an item; the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				boolean isPhone = isPhoneCapable();
				if (isPhone) {
					menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundAllowed) {
				menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument; dismissing by
	 * back goes to the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int messageId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageId);
	}

	/**
	 * One Toast is reused, so quick toggles replace the previous text instead of queueing new
	 * toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its enum name with
	 * commit, which writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service may hold a different playlist object, so both get the mode; the local variable
	 * shadows the field from here on. The mode name is stored under PLAYLIST_MODE_KEY.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL; the stored
	 * preference is not read here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not audio is actually
	 * playing.
	 */
	private boolean isThisPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Runs only when the service is on this playlist. Shows the title if no title view is cached,
	 * the position or 0:00 when it is -1, schedules progressRunnable a second later while playing,
	 * and switches play and pause.
	 */
	private void syncPlayerState() {
		if (audioService != null && isThisPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					String positionText = TimeFormatter.format(position);
					setTimeText(positionText);
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1 * 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Builds "title (artist, album, genre)" from the parts that are present, then appends the uri
	 * for URL items. For example, title "Song", artist "A", genre "Rock" and no album give "Song
	 * (A, Rock)". An item with no title uses its uri or "". A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title == null || title.length() == 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					title = item.uri;
				}
				else {
					title = "";
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String genre = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					}
					else {
						if (hasAlbum) {
							title += album;
							if (hasGenre) {
								title += ", " + genre;
							}
						}
						else {
							if (hasGenre) {
								title += genre;
							}
						}
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * The pause button shows, and play hides, only when asked and the service holds this playlist;
	 * buttons are found lazily and skipped if absent.
	 */
	private void updateControls(boolean showPauseButton) {
		boolean hideButton = showPauseButton && isThisPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hideButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hideButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True for any non-null url that differs from lastBadUrl. This method only compares and
	 * never changes lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads. Cancelling the progress dialog while a task runs cancels it,
	 * forgets the item and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				return dialog;
			case PROGRESS_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			default:
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before every showing. The info dialog is filled from the stored fields, so it rebuilds
	 * after recreation; the progress dialog starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Each optional section's heading, divider and text are shown only for a non-empty
				// value and hidden otherwise; a missing title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitleView != null) {
							artistTitleView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistTitleView != null) {
							artistTitleView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitleView != null) {
							albumTitleView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumTitleView != null) {
							albumTitleView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitleView != null) {
							yearTitleView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearTitleView != null) {
							yearTitleView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitleView != null) {
							shoutcastTitleView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastTitleView != null) {
							shoutcastTitleView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitleView != null) {
							descriptionTitleView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Posting the scroll waits for layout, so the saved offset applies to
							// measured content; it runs only when a description exists.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionTitleView != null) {
							descriptionTitleView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams use MetadataTask2 with StreamInfoListener; other items share a
			// TrackInfoReceiver callback, with AssetInfoTask for assets and StreamInfoTask
			// otherwise.
			case PROGRESS_DIALOG_ID:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Stream metadata is fetched only when the uri differs from lastBadUrl.
						// Otherwise empty info is shown straight away.
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							MetadataTask2 task = new MetadataTask2(new StreamInfoListener(this, item));
							currentTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingItem = item;
						InfoCallback callback = new TrackInfoReceiver(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String filename = item.uri;
								// Asset paths get the playlist folder as prefix when it is set:
								// folder "stations" and uri "a.mp3" open "stations/a.mp3".
								final String assetPath = playlist != null ? playlist.folder : null;
								if (assetPath != null && !"".equals(assetPath)) {
									filename = assetPath + "/" + filename;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the lookup state is cleared and
								// TrackInfoFallback is posted to the handler.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoFallback(this, item));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item, TrackInfoError is posted instead.
					if (handler != null) {
						handler.post(new TrackInfoError(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler swaps the progress dialog for the info
	 * dialog. A null result or StreamInfo.empty(), compared by identity, gives just the item title
	 * and no status text; otherwise the status lists online state, listeners, peak, max and
	 * bitrate. Artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					if (trackInfo == null || trackInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");
						// A station "Radio X" with song "Song" gets the title "Radio X", two line
						// separators, then "Song"; an empty song title leaves just "Radio X".
						String title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							title = item.title + eol + eol + trackInfo.getSongTitle();
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;
						String shoutcast = "";
						shoutcast += getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * On bind, caches the service, syncs controls and blinks when this playlist is paused. A
	 * non-empty matching service playlist replaces the local one, keeping its cursor and state,
	 * and goes to the adapter; an empty or absent one receives the local list; a different one is
	 * left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			syncPlayerState();
			if (audioService != null && isThisPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.matches(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The intent's row wins over autoplay of row 0, and starts only if the service is
				// stopped or paused on other content; both markers are cleared either way so it
				// happens once.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService still refers to the last instance.
			serviceBound = false;
		}
	};

	/**
	 * On bind, sets the cache files and starts a CacheSyncTask that checks each row's cache state
	 * against the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetchCache("Radio242300_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.radio = Radio242300.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Named preference file holding repeat and shuffle modes; the list position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Builds controls and list before touching state, because restoring the status text and
	 * refreshList need the views. Then restores the bundle, decides autoplay, gets the playlist
	 * from the manager, from expansion or from the resource arrays, and applies ads, rotation and
	 * colors.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio242300_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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
		if (appLabelId == -1) {
			appLabelId = ThemeColors.appLabelRes(this);
		}
		boolean showingProgress = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadUrl = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			showingProgress = pendingItem != null;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				// A restored status text goes straight into the title view.
				setTrackTitle(statusText);
			}
			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Automatic start of row 0 is considered only on a fresh launch not opened from a
		// notification.
		autoPlayPending = icicle == null && !fromNotification;
		// While the manager is loading or expanding, nothing is loaded or rebuilt here. The
		// refresh flags are only set on a fresh launch, and the spinner is shown while the manager
		// is busy.
		boolean managerManaged = Radio242300_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerManaged) {
			// Expandable playlists come from the saved file with a one-day (86,400,000 ms) max
			// age; 0 is passed while a track info or progress dialog is being restored.
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242300_track_types, R.array.Radio242300_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				final long maxAgeMillis;
				maxAgeMillis = (!showingTrackInfo && !showingProgress ? MILLISECONDS_PER_DAY : 0);
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Otherwise the playlist is built at once from the four resource arrays with
				// automatic loading, the current shuffle mode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageName = PLAYLIST_PATH;
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio242300_track_files, R.array.Radio242300_track_titles, R.array.Radio242300_track_descriptions, R.array.Radio242300_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else {
			// The refresh flags are computed only on a fresh launch; after recreation the bundle
			// already set them.
			if (icicle == null) {
				needRefresh = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242300_track_types, R.array.Radio242300_track_files);
			}
			if (Radio242300_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm != null ? wm.getDefaultDisplay() : null;
		if (display != null) {
			// Stored display rotation; -1 stays when no display is available.
			rotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the toolbar theme's primary color.
		applyToolbarColor(-1);
	}

    /**
     * Yields "radio_event" from the analytics type and suffix.
     */
    private static String analyticsEvent() {
        return ANALYTICS_TYPE.toLowerCase() + EVENT_SUFFIX;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio242300_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_TYPE;
	}

	/**
	 * Puts a new playlist, built from an expander with only storage name and modes set, into the
	 * manager's shared slot, then asks the manager to expand it from the resource arrays and save
	 * it to PLAYLIST_FILENAME. The EXPANDED branch of PlaylistManagerReceiver picks up the result;
	 * the spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Radio242300_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageName = PLAYLIST_PATH;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerName = getClass().getName();
		Radio242300_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242300_track_files);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242300_track_titles);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242300_track_descriptions);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242300_track_types);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds the audio service once, using the START action, and the cache service, then registers
	 * the audio, ringtone and playlist receivers only if not already registered. onStop undoes
	 * each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		PlayerType type = PodcastPreferences.getPlayerType(this);
		playerType = type;
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent audioIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
				audioIntent.putExtra(PLAYER_TYPE, 3);
				bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// bindService returns whether the bind started; onStop uses the flag to decide whether
			// to unbind.
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		syncPlayerState();
	}

	/**
	 * For expandable playlists, resumes ads and acts on the manager's stored status: EXPANDED
	 * triggers a new expansion, SAVED reloads with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio242300_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECONDS_PER_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row, 0 when none, plus the playlist's player state and
	 * current index, in the activity's own preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
	 * cancels cache sync, unbinds both services, unregisters the receivers and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saves only when the manager is not already saving or expanding.
			if (!Radio242300_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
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
		// Cached views are dropped so the next lookups find the current ones.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	/**
	 * Answers arrive at PlaylistManagerReceiver as LOADED or NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Radio242300_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist goes into the manager's shared slot before the service starts, since the save
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Radio242300_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio242300_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. With both playlist and service present, runs pending autoplay under the same
	 * stopped-or-paused-elsewhere rule as the service connection; without the service, autoplay
	 * waits for the connection.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242300);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes reset or
	 * resync the controls and redraw the list; position updates move the seek bar and time; text
	 * changes and errors go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isThisPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updateControls(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						syncPlayerState();
						updateControls(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopping resets position to 0:00, shows play, stops blinking and clears the
					// title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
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
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * statusText keeps the text even without a view, so onSaveInstanceState can restore it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility and the flag; ticks without the time view leave the flag
			// unchanged.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev666623.app848985.Radio242300.PlaylistManager.action.SAVE";

	final static String PLAYLIST_PATH = "Radio242300/radio_playlist_848985_666623_242300";
	private static final String PLAYLIST_FILENAME = "Radio242300_playlist.json";
	private static final String EVENT_SUFFIX = "_event";
	/**
	 * Context menu group ids; onContextItemSelected switches on them, so each must be distinct.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final String PLAYER_TYPE = "com.mivorio.dev666623.app848985.extra.PLAYER_TYPE";
	private static final String PREFS_NAME = "com.mivorio.dev666623.app848985.AudioActivity";
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * 86,400,000 ms; the L makes the final multiplication long.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000L;
	private static final String TRACK_INDEX = "com.mivorio.dev666623.app848985.extra.TRACK_INDEX";
	private static final int MENU_CACHE_DOWNLOAD_NOW = 11;
	private static final int MENU_CACHE_DOWNLOAD_LATER = 12;
	private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NEXT = 15;
	private static final int MENU_PLAY_PAUSE = 16;
	private static final int MENU_PLAY_STOP = 17;
	private static final int MENU_CANCEL_CACHE = 18;
	private static final int MENU_DELETE_FILE = 19;
	/**
	 * Display rotation read in onCreate; -1 when unknown.
	 */
	private int rotation = -1;

	/**
	 * Reposts itself every second while the service is playing, so it stops once playback stops;
	 * uses the seek bar when present, otherwise only the time text, and a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1 * 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						String duration = TimeFormatter.format(position);
						setTimeText(duration);
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1 * 1000);
					}
				}
			}
		}
	};

	private void setTimeText(String duration) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(duration);
		}
	}

	/**
	 * -1 takes the toolbar theme's primary color, otherwise the given color becomes the base; with
	 * -1 and no toolbar theme attribute, the previous base stays. The base colors the play, pause
	 * and stop icons and both texts, and activeThemeColor holds the theme-tinted variant.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeAttribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttribute != 0) {
				color = baseColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, toolbarThemeAttribute));
			}
		}
		else {
			baseColor = color;
		}
		activeThemeColor = baseColor;
		int toolbarThemeAttribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttribute != 0) {
			activeThemeColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, toolbarThemeAttribute), baseColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(baseColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(baseColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch background other than -1 colors the controls strip; the accent tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 returns from the write-settings screen: if the grant now exists, the stored sound
	 * request is retried; if not, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean canWriteSettings = true;
		switch (requestCode) {
			case 50:
				canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					if (pendingRequestType != -1 && pendingRequestCode != -1) {
						setSoundWithPermission(pendingRequestType, pendingRequestCode);
					}
				}
				else {
					pendingRequestType = -1;
					pendingRequestCode = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels any lookup and stops blinking before the activity goes away; the service reference
	 * is dropped.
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

	/**
	 * Background pass over the playlist against the cache service. Tracked rows marked available
	 * whose file is gone become unavailable; DOWNLOADED rows become available if the file exists,
	 * else NONE. The playing row gets PLAYING, STREAMING or PAUSED from the service, other rows
	 * left PLAYING or STREAMING become STOPPED, and the list redraws if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio242300 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean itemsUpdated = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean isPlaylistPlaying = false;
				// Files are looked up only with caching enabled; otherwise file stays null, so
				// available rows turn unavailable and DOWNLOADED rows revert to NONE.
				boolean isOfflineMode = CachePrefs.isCacheEnabled();
				boolean isDownloadNow = CachePrefs.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					isPlaylistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
					// AudioItem.empty() is used for the comparison when the service is on another
					// playlist.
					AudioItem currentItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final Playlist tracks = radio.playlist;
					int trackCount = tracks.size();
					// The cancel check lets onStop end the pass between rows.
					for (int track = 0; track < trackCount && !isCancelled(); ++track) {
						AudioItem item = tracks.getItem(track);
						if (item != null) {
							String filename = item.uri;
							boolean audioItemPlaying = item.isSameAs(currentItem);
							if (radio.audioCacheService.isTracked(filename)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
								if (cacheItem.available) {
									File file = null;
									if (isOfflineMode && radio.audioCacheService != null) {
										if (cacheItem.path != null && cacheItem.path.length() > 0) {
											String pathName = radio.audioCacheService.getCachedPath(cacheItem.path);
											file = new File(pathName);
										}
									}
									if (file == null || !file.exists()) {
										radio.audioCacheService.setAvailable(filename, false);
										itemsUpdated = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										File file = null;
										if (isOfflineMode && radio.audioCacheService != null) {
											if (cacheItem.path != null && cacheItem.path.length() > 0) {
												String pathName = radio.audioCacheService.getCachedPath(cacheItem.path);
												file = new File(pathName);
											}
										}
										if (file != null && file.exists()) {
											radio.audioCacheService.setAvailable(filename, true);
										}
										else {
											radio.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
										}
										itemsUpdated = true;
									}
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// With auto download on, queued downloadable rows start now, and
								// the stale playing-state check is skipped for them.
								if (isDownloadNow && oldState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.startDownload(item.uri);
									}
								}
								else {
									if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !audioItemPlaying)) {
										radio.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										itemsUpdated = true;
									}
								}
							}
							if (isPlaylistPlaying && audioItemPlaying) {
								if (radio.audioService.isPlaying()) {
									CacheItem.CacheState newState = CacheItem.CacheState.NONE;
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
									radio.audioCacheService.setStatus(filename, newState);
									itemsUpdated = true;
								}
								else if (radio.audioService.isPaused()) {
									CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
									radio.audioCacheService.setStatus(filename, newState);
									itemsUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the file checks run; no playing state is touched.
					final Playlist tracks = radio.playlist;
					int trackCount = tracks.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track) {
						AudioItem item = tracks.getItem(track);
						if (item != null) {
							String filename = item.uri;
							if (radio.audioCacheService.isTracked(filename)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
								if (cacheItem.available) {
									File file = null;
									if (isOfflineMode && radio.audioCacheService != null) {
										if (cacheItem.path != null && cacheItem.path.length() > 0) {
											String pathName = radio.audioCacheService.getCachedPath(cacheItem.path);
											file = new File(pathName);
										}
									}
									if (file == null || !file.exists()) {
										radio.audioCacheService.setAvailable(filename, false);
										itemsUpdated = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										File file = null;
										if (isOfflineMode && radio.audioCacheService != null) {
											if (cacheItem.path != null && cacheItem.path.length() > 0) {
												String pathName = radio.audioCacheService.getCachedPath(cacheItem.path);
												file = new File(pathName);
											}
										}
										if (file != null && file.exists()) {
											radio.audioCacheService.setAvailable(filename, true);
										}
										else {
											radio.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
										}
										itemsUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null) {
				AudioCacheService audioCache = radio.audioCacheService;
			}
			return new Boolean(itemsUpdated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task never redraws, even if entries changed.
			Boolean itemsUpdated = !isCancelled() && (boolean) result;
			if (itemsUpdated && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Callback for non-stream lookups: fills artist, album and year from the result, or blanks
	 * them for null, takes title and description from the item, clears the pending state and shows
	 * the info dialog.
	 */
	static final class TrackInfoReceiver implements InfoCallback {

	    final Radio242300 radio;

	    final AudioItem item;

	    TrackInfoReceiver(Radio242300 radio, AudioItem item) {
	        this.radio = radio;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(final TrackInfo trackInfo) {
	        radio.removeDialog(PROGRESS_DIALOG_ID);
	        // The finished lookup is dropped first; the scroll position is reset after the fields
	        // are set.
	        radio.currentTask = null;
	        radio.trackInfoTitle = item.title;
	        if (trackInfo != null) {
	            radio.trackInfoArtist = trackInfo.artist;
	            radio.trackInfoAlbum = trackInfo.album;
	            radio.trackInfoYear = trackInfo.year;
	        } else {
	            radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.pendingItem = null;
	        radio.showDialog(TRACK_INFO_DIALOG_ID);
	    }
	}
}
