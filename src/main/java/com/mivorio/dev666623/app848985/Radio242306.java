/*
 * Runs a radio playlist screen: tracks are listed in a RecyclerView, playback goes through a bound
 * AudioService, caching through a bound AudioCacheService, and local broadcasts keep the controls
 * in step. The playlist is built from resource arrays or requested from
 * Radio242306_PlaylistManager, whose LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts hand the
 * result back through that class's static current-playlist slot. The playlist field and
 * audioService are shared by most methods, and playback updates apply only while the two playlists
 * match. onCreate picks the playlist source, onStart binds and registers receivers, and onStop
 * saves, cancels, unbinds and unregisters. Context menu items set ringtones behind two permission
 * steps, share, show track info and manage downloads.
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
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener passed to PlaylistAdapter, so taps on rows and buttons all land in methods of this
 * activity.
 */
public class Radio242306 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Texts shown in the track info dialog (id 2). They are filled by showTrackInfo or the info
	 * callbacks, written to the saved state bundle and read back in onCreate, so a rotated dialog
	 * shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
	 * and restored with the instance state and compared with the no_track string to decide whether
	 * a stop clears the title.
	 */
	private String statusText;
	
	private CacheHelper cacheHelper;
	
	/**
	 * Both colours start from the same fixed packed value and are replaced by applyToolbarTheme;
	 * baseColor tints the play, pause and stop icons and the title and time texts, while
	 * activeThemeColor holds the theme-tinted version of it.
	 */
	private int baseColor = -536870913;
	private int activeThemeColor = -536870913;
	
	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so nearly every use checks
	 * it for null first; a disconnect clears serviceBound but leaves this reference in place.
	 */
	private AudioService audioService;
	/**
	 * Binding callback for AudioService. The binder is cast to ServiceBinder and its service
	 * reference read, so AudioService must return that binder type.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;

			// Controls are refreshed first so that title, time and buttons reflect the service
			// before the paused-state blink starts.
			refreshPlayback();
			
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			// Reconciles the two playlists: if the service has none or an empty one it takes ours;
			// if it holds a matching one, ours is replaced by the service's instance so both sides
			// and the adapter share one current index and state. A different non-empty service
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			
				// Auto play is allowed only when the service is stopped, or paused on some other
				// playlist; a service that is playing, or paused on this playlist, is not
				// interrupted. Example: paused on this playlist gives canAutoPlay false, so
				// reopening the screen does not restart the track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// A track index from the launching intent wins over the plain first-track auto
				// play, and each request is consumed here whether or not it played, so it runs at
				// most once per launch.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)  {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Binding callback for AudioCacheService. After it connects, the cache files are set and a
	 * CacheSyncTask is started; that task is cancelled again in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetchCache("Radio242306_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field, so it has to be
			// set before execute.
			cacheSyncTask.activity = Radio242306.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Decides whether the next blink tick shows or hides the time label; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	// toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// UI stuff
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	private SeekBar seekBar;
	
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	private boolean needRefresh;
	private boolean refreshInProgress;
	private MenuItem refreshItem;

	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	MetadataTask metadataTask;
	volatile String lastBadUrl;

	int appLabelId = -1;
	
	private int toolbarColor;
	private static MivorioActivity.ActivityHelper libraryHelper = new MivorioActivity.ActivityHelper();
	private static boolean retainState = true;
	
	/**
	 * Updates the seek bar and time label from the service position and reposts itself every 1000
	 * ms while the service reports playing, so the loop ends by itself once playback stops or
	 * pauses. It posts through the seek bar when that view is cached, otherwise through the time
	 * label. A position of -1 is shown as "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (Radio242306.this.audioService != null) {
				if (Radio242306.this.seekBar != null) {
					int position = Radio242306.this.audioService.getPosition();
					if (position != -1) {
						Radio242306.this.seekBar.setProgress(position);
						Radio242306.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Radio242306.this.seekBar.setProgress(position);
						Radio242306.this.setCurrentTimeText("0:00");
					}
					if (Radio242306.this.audioService.isPlaying())
						Radio242306.this.seekBar.postDelayed(Radio242306.this.positionUpdater, 1000L);
				}
				else {
					int position = Radio242306.this.audioService.getPosition();
					if (position != -1) {
						Radio242306.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Radio242306.this.setCurrentTimeText("0:00");
					}
					if (Radio242306.this.audioService.isPlaying())
						Radio242306.this.timeCurrentView.postDelayed(Radio242306.this.positionUpdater, 1000L);
				}
			}
		}
	};
	
	// playlist member
	private Playlist playlist;

	/**
	 * A context-menu choice carried across the permission dialogs: type 1, 2 or 3 stands for
	 * ringtone, notification or alarm, code is the playlist index. -1 in either means nothing is
	 * pending; every path that ends the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, whose text is replaced on each call.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound when the connection
	 * arrives; onStart skips binding if either is set, and onStop unbinds if either is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is consumed by the
	 * service connection or updatePlaylistAdapter, whichever runs first with both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These flags decide which context menu entries are added and whether a selected entry is
	 * acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; showTrackInfo and the dialog-3 failure paths use it to run UI work
	 * there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * Second permission step before setting a track as a sound; callers have already passed
	 * canWriteSettings. Without storage permission it shows a rationale dialog or requests
	 * directly, using the type as request code so onRequestPermissionsResult can map the answer
	 * back; with permission it calls setAudioAs at once and clears the pending request.
	 */
	private void setAudioAsWithPermission(int type, int which) {
		pendingRequestType = type;
		pendingRequestCode = which;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	// The rationale dialog only requests the permission on OK; cancel or dismissal
		    	// drops the pending request so a later grant does nothing.
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Show the system permission request dialog.
						    ActivityCompat.requestPermissions(Radio242306.this,
						            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						            pendingRequestType);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestCode = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestCode = -1;
					}
				});
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                type);
		    }
		}
		else {
			// Maps the menu type to the RingtoneManager constant: 1 ringtone, 2 notification, 3
			// alarm. Any other type falls through with nothing set.
			switch (type) {
			case 1:
				setAudioAs(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAudioAs(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAudioAs(which, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone types passed by setAudioAsWithPermission; the track
	 * index comes from pendingRequestCode. A cancelled request gives an empty result array, which
	 * counts as denied. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAudioAs(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case 2:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAudioAs(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case 3:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAudioAs(pendingRequestCode, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    
		// Runs for every request code, so a pending sound request never survives a permission
		// answer.
		pendingRequestType = -1;
		pendingRequestCode = -1;
	}
	
    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is still pending, it re-enters setAudioAsWithPermission
     * for the storage step; otherwise the pending request is dropped. The result is passed to the
     * superclass in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 50: request code of the write settings screen
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (pendingRequestType != -1 && pendingRequestCode != -1)
    				setAudioAsWithPermission(pendingRequestType, pendingRequestCode);
    		}
    		else {
				pendingRequestType = -1;
				pendingRequestCode = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Applies the repeat mode to the service and the local playlist and stores its name under
	 * "REPEAT_MODE" in the getPrefs file. A null or empty label shows no toast, which is how the
	 * options menu sets modes silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastLabel) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastLabel != null && toastLabel.length() > 0)
			showToast(toastLabel);
	}

    /**
     * Builds the share text for a track. Example: title "Song", artist "Band" and year "1999" give
     * "Song (Band, 1999)", and the URL is appended when showsUrl is true. An item without a title
     * falls back to its URL with no parenthesis; a null item yields "" rather than an empty
     * listening_to text.
     */
    private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			String currTitle = item.title;
			if (item.title == null || item.title.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0)
					title = item.uri;
			}
			else {
				title = currTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";						
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}							
		}
		String message = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return message;
    }
    
    /**
     * One click handler serves both buttons and tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel handler covers dismissal by back or outside
     * touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, clickHandler)
		.setNegativeButton(android.R.string.cancel, clickHandler)
		.setOnCancelListener(cancelHandler).create()
		.show();
    }

    /**
     * Shows exactly one of play and pause when both views exist: pause only if the service is
     * playing and its playlist matches this screen's. Example: another screen's playlist is
     * playing, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrent = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

    }

	/**
	 * Asks the playlist manager service to load the stored playlist file; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers pass
	 * 24*60*60*1000 = 86,400,000 ms or 0 as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
    	Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.action.LOAD", null, this, Radio242306_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242306_playlist.json");
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);		
	}
	
	/**
	 * Result callback for a non-stream track's info lookup. When found, title, artist, album and
	 * year are copied into the activity before showTrackInfo runs with no stream data; otherwise
	 * showTrackInfo gets StreamInfo.empty().
	 */
	final class TrackInfoCallback {
		private Radio242306 activity;
		private AudioItem item;
		
		TrackInfoCallback(Radio242306 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		public void onTrackInfoReady(boolean found, String title, String artist, String album, String year) {
			if (found) {
				activity.trackInfoTitle = title;
				activity.trackInfoAlbum = album;
				activity.trackInfoArtist = artist;
				activity.trackInfoYear = year;
				activity.showTrackInfo(item, null);
			}
			else {
				activity.showTrackInfo(item, StreamInfo.empty());
			}
		}
	}
	
	/**
	 * Result listener for a live stream's metadata. Real stream data clears lastBadUrl; with no
	 * data, a non-empty html string is stored there, and isNewUrl compares later URLs against it.
	 * Both paths end in showTrackInfo.
	 */
	private final class MetadataResultListener {
		private Radio242306 activity;
		private AudioItem item;

		MetadataResultListener(Radio242306 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onMetaDataReady(String html, StreamInfo info) {
			if (info != null && info != StreamInfo.empty()) {
				activity.lastBadUrl = null;
			}
			else if (html != null && html.length() > 0) {
				activity.lastBadUrl = html;
			}
			activity.showTrackInfo(item, info);
		}
	}
	
	private final class NoTrackRunnable implements Runnable {
		private Radio242306 activity;

		NoTrackRunnable(Radio242306 activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			Toast.makeText(activity, R.string.no_track, Toast.LENGTH_SHORT).show();
		}
	}

	private final class TrackInfoFailedRunnable implements Runnable {
		private Radio242306 activity;
		private AudioItem item;

		TrackInfoFailedRunnable(Radio242306 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void run() {
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when a lookup ends, so it first forgets the running task and pending item. The dialog
	 * work is posted to the handler, so callers need not be on its thread. Dialog 3 is removed
	 * before dialog 2 is shown. Example: item title "Radio" with song "Hit" gives "Radio", two
	 * line separators, then "Hit".
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Handler's thread is ready to show the dialog box.
					removeDialog(3);
					if (info != null && info != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + nl + nl + info.getSongTitle() :
								item.title;
						// Five lines joined by the system line separator: online status, current
						// and unique listeners, peak, maximum and bitrate, each formatted through
						// a string resource.
						String infoString =
								getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
								nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								nl +
								getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = infoString;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked on both paths, and the scroll offset
					// reset, so the dialog opens at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}		
	}
	
	/**
	 * Null or empty messages are ignored; the Toast is created on first use and then only has its
	 * text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}		
	}

	/**
	 * False when either the service or the local playlist is null, otherwise whether the local
	 * playlist matches the service's. The broadcast receiver, refreshPlayback and the button
	 * handlers use it to ignore another screen's playback.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean rc = false;
		if (audioService != null) {
	    	if (playlist != null)
	    		rc = playlist.matches(audioService.getPlaylist());
	    }
		return rc;
	}
	
    /**
     * A themeColor of -1 means resolve the colour from the toolbar_theme attribute; if that
     * attribute resolves to 0, the previous baseColor stays. activeThemeColor is the theme's tint
     * of baseColor, or baseColor itself without a theme. Called with -1 from onCreate and with the
     * swatch text colour from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int themeColor) {
		if (themeColor == -1) {
			int themeRef;
			themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				themeColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeRef));
				baseColor = themeColor;
			}
		}
		else {
			baseColor = themeColor;
		}
		activeThemeColor = baseColor;
		int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			activeThemeColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeRef), baseColor);
		}

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(baseColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(baseColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
	
	/**
	 * From API 23 (M) the app needs the user's write-settings grant, read through
	 * Settings.System.canWrite; older versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		else {
			hasPermission = true;
		}
		return hasPermission;
	}

	/**
	 * First permission step: records the pending request, then on OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult handles.
	 * Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int which) {
		pendingRequestType = type;
		pendingRequestCode = which;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
			    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
					startActivityForResult(intent, 50);
					break;

				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingRequestCode = -1;
					break;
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio242306_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and, for ringtones only, that the device has telephony; each
	 * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAudioAs(int which, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
	    		AudioItem item = null;
	    		if (playlist.isValidIndex(which))
	    			item = playlist.getItem(which);
	    		if (item != null) {
	    			if (item.type.isLiveStream()) {
	    				// getRingtoneTypeName throws for a type other than ringtone, notification
	    				// or alarm, so type must be one of those three.
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
	    						getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	    				return;
	    			}
	    			boolean hasTelephony = hasTelephony();
	    			if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    			}
	    			else {
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
		    			intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    			intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
		    			startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * No TelephonyManager, or a phone type of PHONE_TYPE_NONE, counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		boolean hasTelephony = !(telephonyManager == null || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}
	
	/**
	 * Saves the dialog and refresh state that onCreate reads back under the same keys. The scroll
	 * offset is taken from the live dialog view only while track info is showing; otherwise no
	 * scroll key is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Stores the first fully visible row under "listIndex", with -1 (no fully visible row) stored
	 * as 0, plus the playlist's player state name and current index, in the activity's own
	 * preferences rather than the getPrefs file. updatePlaylistAdapter scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The playlist travels to the manager through its static setter, so it is set before the SAVE
	 * intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.action.SAVE", null, this, Radio242306_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242306_playlist.json");
		Radio242306_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands a freshly loaded playlist to the audio service, keeping the current track position
	private void attachLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a playlist that is not equal to ours, it must match the
				// loaded one or the service is left untouched. Its playing index is kept if it
				// still points at the service's current item; otherwise the item is searched in
				// the loaded list, then by URI. Example: index 4 no longer holds the current item,
				// found at 2, so the loaded list gets 2.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist))
						return;
					int playingPosition = servicePlaylist.getCurrentIndex();
					if (playingPosition == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(playingPosition), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							playingPosition = loadedPlaylist.indexOf(nowPlaying);
							if (playingPosition == -1)
								playingPosition = loadedPlaylist.indexOfUri(nowPlaying.uri);
						}
						else {
							playingPosition = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(playingPosition))
						loadedPlaylist.setCurrentIndex(playingPosition);
				}
				// The loaded playlist takes the service's playback state whenever the service had
				// a playlist, and then replaces it in the service.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Background pass that brings AudioCacheService records in line with files on disk and with
	 * what the service is playing. It returns a Boolean telling whether any record changed, and
	 * onPostExecute then refreshes the list. It reads the activity's fields from the worker
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio242306 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean playlistChanged = false;
			Playlist playlist = activity.playlist;
			AudioService service = activity.audioService;
			if (playlist != null && activity.cacheService != null) {
				boolean keepOffline = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (service != null) {
					// With a different playlist in the service, the current item is
					// AudioItem.empty(), so the playback status rules below are skipped for every
					// row.
					boolean samePlaylist = playlist.matches(service.getPlaylist());
					AudioItem currentItem =	(samePlaylist ?
						service.getCurrentItem() :
						AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked before each row, so cancel(true) from onStop ends the loop at
						// the next item.
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							// An available cached item is kept only while offline caching is
							// enabled and its file still exists; otherwise it is marked
							// unavailable. A downloaded but unavailable item becomes available
							// again under the same test, or is reset to NONE; that branch always
							// counts as a change.
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.available) {
									boolean keepItem = false;
									if (keepOffline) {
										if (activity.cacheService != null) {
											if (cacheItem.path != null && cacheItem.path.length() > 0) {
												File file = new File(activity.cacheService.getCachedPath(cacheItem.path));
												if (file.exists()) {
													keepItem = true;
												}
											}
										}
									}
									if (!keepItem) {
										playlistChanged = true;
										activity.cacheService.setAvailable(url, false);
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepItem = false;
									if (keepOffline) {
										if (activity.cacheService != null) {
											if (cacheItem.path != null && cacheItem.path.length() > 0) {
												File file = new File(activity.cacheService.getCachedPath(cacheItem.path));
												if (file.exists()) {
													keepItem = true;
												}
											}
										}
									}
									if (keepItem) {
										activity.cacheService.setAvailable(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// With auto download on, queued cacheable non-stream items start
								// downloading. A row still marked PLAYING or STREAMING that is not
								// the service's current track is set to STOPPED.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !currentTrack)) {
									playlistChanged = true;
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state even if the cache has no record of it yet.
							if (samePlaylist && currentTrack) {
								if (service.isPlaying()) {
									playlistChanged = true;
									if (service.isStreaming())
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								else if (service.isPaused()) {
									playlistChanged = true;
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the availability and downloaded-file
					// rules are applied; playback statuses are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.available) {
									boolean keepItem = false;
									if (keepOffline) {
										if (activity.cacheService != null) {
											if (cacheItem.path != null && cacheItem.path.length() > 0) {
												File file = new File(activity.cacheService.getCachedPath(cacheItem.path));
												if (file.exists()) {
													keepItem = true;
												}
											}
										}
									}
									if (!keepItem) {
										playlistChanged = true;
										activity.cacheService.setAvailable(url, false);
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepItem = false;
									if (keepOffline) {
										if (activity.cacheService != null) {
											if (cacheItem.path != null && cacheItem.path.length() > 0) {
												File file = new File(activity.cacheService.getCachedPath(cacheItem.path));
												if (file.exists()) {
													keepItem = true;
												}
											}
										}
									}
									if (keepItem) {
										activity.cacheService.setAvailable(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			// A cancelled task does not touch the adapter, so no refresh runs after onStop.
			if (!isCancelled()) {
				if (playlistChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The adapter is created on first use with this activity as both listeners, later calls only
	 * swap its playlist. The list scrolls back to the saved listIndex. A pending auto play then
	 * starts when the service is preparing, or paused on another playlist, and the request is
	 * consumed either way.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242306));
		}
		else {
			PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (plAdapter != null)
				plAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	
	private boolean isNewUrl(String url) {
		// True only for a non-null argument that differs from lastBadUrl; a null argument always
		// counts as not new.
		return (url != null && !url.equals(lastBadUrl));
	}
	
	@Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
    protected boolean isParentReachable() {
    	return libraryHelper.isParentReachable(this, "material");
    }

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
	 * preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Takes the shuffle mode from the local playlist, else from the service, else SEQUENTIAL, so a
	 * mode survives while either object exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, and stores its name under "PLAYLIST_MODE". A null or empty label skips the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastLabel) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist playlist2 = null;
		if (audioService != null)
			playlist2 = audioService.getPlaylist();
		if (playlist2 != null)
			playlist2.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastLabel != null && toastLabel.length() > 0)
			showToast(toastLabel);
	}

	/**
	 * Always yields "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String getEventName() {
		String name = "Radio".toLowerCase() + "_event";
		return name;
	}
	
	/**
	 * Does nothing unless this playlist is the one in the service. The title is only set while
	 * trackTitleView is null, which playTrack and onStop arrange, so a cached view keeps the text
	 * the broadcasts set. Example: position -1 shows "0:00". While playing, the position loop is
	 * started through the time label.
	 */
	private void refreshPlayback() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int curPos = audioService.getPosition();
				String currTimeText = "0:00";
				if (curPos != -1)
					currTimeText = TimeFormatter.format(curPos);
				setCurrentTimeText(currTimeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Position is an adapter position; the item is read through the adapter, so recyclerView must
	 * already exist. Only when both the item and the service exist is the playlist handed over and
	 * a play intent with TRACK_INDEX started; otherwise just the current index moves. Clearing
	 * trackTitleView lets the next refresh set the title.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        	item = adapter.getItem(position);
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
    		audioService.setAutoPlay(false);
			String actionString = audioService.getPlayAction();
            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
            startService(intent);
        	trackTitleView = null;
	        if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayback();
			}
        }
	}

	/**
	 * Publishes an empty expander playlist through the manager's static setter, then asks the
	 * manager to expand it from the four resource arrays and save the result to the playlist file.
	 * The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent it = new Intent("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242306_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageName = "Radio242306/radio_playlist_848985_666623_242306";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerName = this.getClass().getName();
		Radio242306_PlaylistManager.setCurrentPlaylist(builder.build());
        it.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242306_track_files);
        it.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242306_track_titles);
        it.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242306_track_descriptions);
        it.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242306_track_types);
		it.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242306_playlist.json");
		it.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(it);
		updateRefreshMenuItem();
	}

    /**
     * Expands the refresh action view when the menu item exists. Otherwise refreshInProgress
     * records that progress should start once onCreateOptionsMenu finds the item; it is saved as
     * StartProgressWhenActionReady.
     */
    private void updateRefreshMenuItem() {
    	boolean startLater;
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		startLater = false;
    	}
    	else {
    		startLater = true;
    	}
    	refreshInProgress = startLater;
    }
    
    /**
     * Collapses the refresh action view if present and clears the deferred start, so a menu built
     * later shows no progress.
     */
    private void stopProgress() {
    	if (refreshItem != null)
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	refreshInProgress = false;
    }
	
	/**
	 * The text is kept in statusText before the view lookup, so it is saved and restored even when
	 * the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * Name of a RingtoneManager type for the toasts in setAudioAs; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
	    switch (type) {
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
        	throw new IllegalArgumentException("Invalid type: " + type);
        }
		return typeName;
	}
	
	/**
	 * Handles the playlist manager's results. LOADED installs the loaded playlist, hands it to the
	 * service, saves it and refreshes the controls. NOT_LOADED starts an expansion. EXPANDED
	 * installs the result like LOADED without saving and ends the progress. ERROR ends the
	 * progress only for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service's
				// playlist with the previous local one: the new list is pushed to the service only
				// if the service had none or was on this screen.
				boolean attachNewPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the shuffle mode of the previous playlist
				// carries over while repeat is forced to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio242306_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachLoadedPlaylist(playlist);
					updatePlaylistAdapter();
					savePlaylist();
					if (attachNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayback();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean atachNewPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio242306_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachLoadedPlaylist(playlist);
					updatePlaylistAdapter();
					if (atachNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopProgress();
			}
			else if ("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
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
	
	/**
	 * Receives AudioService broadcasts and ignores all of them unless this playlist is the
	 * service's. State changes update buttons, blink timer, seek bar and title, then refresh the
	 * whole list; position, now-playing text and error broadcasts update the labels.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					refreshPlayback();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title, except when it already reads the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Runs after every state change so row status icons follow the service;
				// recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
				int newPosition;
				if (seekBar != null) {
					newPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
				else {
					newPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track string. A non-empty text is blanked while the
				// service is stopped and the title is not the no-track text, matching the clear
				// done on stop.
				String newText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0)
					newText = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					newText = "";
				setTrackTitle(newText);
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Steps depend on order: the control stub is inflated before the buttons are looked up, the
	 * RecyclerView and layout manager exist before any playlist reaches the adapter, saved state
	 * is restored before the playlist load is chosen, and the auto play flags are set before the
	 * playlist can arrive.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242306_activity_title);
        
        // Swaps in the radio controls layout; NO_ID keeps the inflated root from taking another
        // id. The stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
       	if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View view = stub.inflate();
        	if (view == null)
        		stub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);

        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

        if (stopButton == null)
        	stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);

    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        	appLabelId = ThemeColors.appLabelRes(this);
        
        boolean gettingTrackInfo = false, fromNotification = false;

    	// Restores the fields written in onSaveInstanceState. A pending item means a lookup was
    	// running, so gettingTrackInfo becomes true even if no dialog was showing.
    	if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            	gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Auto play of the first track is only wanted on a fresh launch that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        
		// When no load is running, an expandable playlist is requested from the manager, with
		// 86,400,000 ms as maximum age or 0 if track info is open or pending; otherwise it is
		// built straight from the resource arrays. During a running load only the flags are set,
		// on a fresh start, and progress is shown if expanding.
		if (!Radio242306_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242306_track_types, R.array.Radio242306_track_files);
			if (playlistExpandable) {
				needRefresh = true;
		        if (!showingTrackInfo && !gettingTrackInfo)
		        	loadPlaylist(24L * 60L * 60L * 1000L);
		        else
					loadPlaylist(0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageName = "Radio242306/radio_playlist_848985_666623_242306";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio242306_track_files,
						R.array.Radio242306_track_titles,
						R.array.Radio242306_track_descriptions,
						R.array.Radio242306_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerName = getClass().getName();
				playlist = trackBuilder.build();
		        updatePlaylistAdapter();
			}
        }
		else {
			if (savedInstanceState == null)
				playlistExpandable = needRefresh = Playlist.needsExpansion(this, R.array.Radio242306_track_types, R.array.Radio242306_track_files);
			if (Radio242306_PlaylistManager.isExpanding(this))
				updateRefreshMenuItem();
		}

        // Volume keys on this screen then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
	}

	/**
	 * Play hands the local playlist to the service and plays its current index (0 without a
	 * playlist) with player type 3. Pause and stop only send the action. Previous and next go
	 * through the service when this playlist is playing, otherwise move the local index and redraw
	 * the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
					String actionString = audioService.getPlayAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
		            startService(intent);
				    getEventName();
					getActivityTitleForAnalytics();
	            }
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					String actionString = audioService.getPauseAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					String actionString = audioService.getStopAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					String actionString = audioService.getPreviousAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String actionString = audioService.getNextAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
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
				default:
					break;
				}
			}
		}		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions, as RecyclerView uses for no position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
	    getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row position, both read back in onContextItemSelected. Nothing
	 * is added for an invalid position; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The item id is the row position; -1 goes to the superclass, as do unknown groups, and every
	 * handled group returns true. Sound types first need the write-settings grant, then storage
	 * permission. Track info sets the pending item and shows dialog 3, whose onPrepareDialog
	 * starts the lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setAudioAsWithPermission(1, pos);
					else 
						requestWriteSettingsPermission(1, pos);
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings())
						setAudioAsWithPermission(2, pos);
					else 
						requestWriteSettingsPermission(2, pos);
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings())
						setAudioAsWithPermission(3, pos);
					else 
						requestWriteSettingsPermission(3, pos);
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					int errorId = -1;
					if (playlist != null) {
						AudioItem currItem = playlist.getItem(pos);
						if (currItem != null) {
							// An item that yields an empty description is shared as listening to
							// the app's name.
							String message = describeItem(currItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							errorId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						errorId = R.string.error_no_playlist;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					else if (errorId != -1) {
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(pos);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 11:
	        	if (playlist != null) {
		        	AudioItem downloadItem = playlist.getItem(pos);
		        	if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
		        		// Download with auto play: the play intent carries track index, player
		        		// type 3, playlist id, manager prefix, title and a PendingIntent that
		        		// reloads the playlist. Separate ids from IdGenerator keep the two
		        		// PendingIntents distinct. Without a bound cache service the download goes
		        		// through an AUTOPLAY intent.
		        		int downloadIntentId = IdGenerator.nextId();
		        		Playlist pl = playlist;
		        		String title = downloadItem.title;
		                Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
		                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", pos);
		                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
		                if (pl != null)
		                	playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", pl.id);
		                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242306_PlaylistManager.getPackagePrefix());
		                if (title != null && !title.isEmpty())
		                	playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
		                Intent loadIntent = Radio242306_PlaylistManager.createLoadIntent(this, "Radio242306_playlist.json");
		                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
		                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		    			PendingIntent downloadPendingIntent = PendingIntent.getService(this, downloadIntentId, playIntent, 0);
		    			if (downloadPendingIntent != null) {
		    	    		if (cacheService != null)
		    	    			cacheService.download(downloadItem.uri, false, true, downloadPendingIntent);
		    	    		else {
		    	    			Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null,
		    	    					getApplicationContext(), AudioCacheService.class);
		    	    			downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", downloadItem.uri);
		    	    			downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
		    	    			downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", downloadPendingIntent);
		    	    			startService(downloadIntent);
		    	    		}
		    	    		getEventName();
		    	    		getActivityTitleForAnalytics();
		    			}
		    			else {
		    	    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			}
		        	}
        		}
				break;
	        // Plain download without auto play, directly through the bound cache service or
	        // through a DOWNLOAD intent otherwise; live streams and non-cacheable items are
	        // skipped.
	        case 12:
	        	if (playlist != null) {
		        	AudioItem downloadItem = playlist.getItem(pos);
		        	if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
		        		if (cacheService != null)
		        			cacheService.startDownload(downloadItem.uri);
						else {
			    			Intent downloadIntent;
			    			downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null,
			    					getApplicationContext(), AudioCacheService.class);
			    			downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", downloadItem.uri);
			    			downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
			    			startService(downloadIntent);
		    			}
		        	}
	        	}
	        	break;
	        case 13:
	        	if (playlist != null && cacheService != null) {
		        	AudioItem cancelItem = playlist.getItem(pos);
		        	if (cancelItem != null) {
			        	cacheService.cancelDownload(cancelItem.uri);
		        	}
	        	}
	        	break;
			case 14:
			case 15:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the service's current track of this playlist, so
				// another row's menu cannot halt unrelated playback.
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String actionString = audioService.getPauseAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String actionString = audioService.getStopAction();
		            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
		            startService(intent);
				}
				break;
			// Resets the stored cache progress of the row to 0, stopping playback first when it is
			// the current track; the list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean modified = false;
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Radio242306.this, audioService.getClass()));
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(pos), 0);
						modified = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(pos), 0);
						modified = true;
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
	        	if (playlist != null) {
		        	AudioItem downloadItem = playlist.getItem(pos);
		        	if (downloadItem != null) {
		        		if (cacheService != null)
		        			cacheService.deleteCachedFile(downloadItem.uri);
						else {
			    			Intent downloadIntent;
			    			downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null,
			    					getApplicationContext(), AudioCacheService.class);
			    			downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", downloadItem.uri);
			    			startService(downloadIntent);
		    			}
		        	}
	        	}
	        	break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * The refresh item is kept only when needRefresh is set; if progress was requested before the
     * menu existed, it starts now. Otherwise refreshItem is cleared so updateRefreshMenuItem
     * defers again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (refreshInProgress)
	        	updateRefreshMenuItem();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflate, menu, false);
    }

    /**
     * Refresh stores the scroll position before the expansion reloads the list. Repeat items are
     * handled only with a playlist; otherwise, like unknown items, they go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean intercepted = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
		    getEventName();
			getActivityTitleForAnalytics();
			intercepted = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			intercepted = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			intercepted = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			intercepted = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				intercepted = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				intercepted = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				intercepted = true;
			}
			break;
		case R.id.stop: {
			if (audioService != null) {
				String actionString = audioService.getStopAction();
	            Intent intent = new Intent(actionString, null, Radio242306.this, audioService.getClass());
	            startService(intent);
			}
			intercepted = true;
			break;
		}
		case R.id.share: {
			// The share text prefers the service's current track and leaves out the no-track
			// message. It falls back to the playlist's current item, then to a text built from the
			// app name when still empty.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 &&
						!text.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, text);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			intercepted = true;
			break;
		}
		default:
			break;
		}
		if (!intercepted)
			if (super.onOptionsItemSelected(item))
				return true;
			else return false;
		return true;
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground, so
     * updatePlaylistAdapter can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackState();
		retainingInstance = false;
    }

    /**
     * Only expandable playlists are checked. If the manager's stored status is EXPANDED the
     * playlist is expanded again; if SAVED it is reloaded with a 86,400,000 ms maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
        	AdManager.resume();
        	PlaylistStatus status = Radio242306_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        		return;
        	}
        	if (status == PlaylistStatus.SAVED)
        		loadPlaylist(24L * 60L * 60L * 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Binds AudioService with a START intent and player type 3 unless a binding is under way or
	 * done. The cache bind result goes into cacheBinding so onStop unbinds even before the
	 * connection arrives. Each receiver is registered on the local broadcast manager only while
	 * its field is null, so repeated starts never register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind service
	    if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
		if (!cacheBound)
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
        if (audioReceiver == null) {
			IntentFilter filter;
    		filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null)
    			broadcastManager.registerReceiver(audioReceiver, filter);
        }
        
        if (ringtoneReceiver == null) {
			IntentFilter filter;
    		filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null)
    			broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
			IntentFilter filter;
    		filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.mivorio.dev666623.app848985.Radio242306.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null)
    			broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs with whatever service reference remains from an earlier binding; a fresh binding
        // refreshes again in onServiceConnected.
        refreshPlayback();
	}

	/**
	 * Reverses onStart: an expandable playlist is saved unless a save is running, the cache task
	 * is cancelled, both services are unbound and the three receivers unregistered with their
	 * fields cleared. Cached views are dropped so they are looked up again and the title is
	 * refreshed on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio242306_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

        trackTitleView = null;
        seekBar = null;
        stopProgress();
	}

	// dialog 2 shows the track info, dialog 3 the progress while it is retrieved
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2's inflated view is kept in trackInfoView, which onPrepareDialog fills and
		// onSaveInstanceState reads the scroll from. OK and cancel both clear showingTrackInfo so
		// it is not reopened after a restart.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Radio242306.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio242306.this.showingTrackInfo = false;
					}
				}).create();
			return trackInfoDialog;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup and forgets the pending
			// item; without a running task the dialog is left as is.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The lookup is cancelled and the blink timer stopped before the superclass teardown so
	 * neither fires on a destroyed screen.
	 */
	@Override
    protected void onDestroy() {
        if (metadataTask != null) {
        	metadataTask.cancel(true);
        	metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }
    
	/**
	 * Dialog 2 is filled each time it is shown: the title falls back to the track_has_no_title
	 * string, and the artist, album, year, stream and description sections each show heading, line
	 * and text only when their text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
						getString(R.string.track_has_no_title) : trackInfoTitle);

				TextView labelText;
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View line1 = trackInfoView.findViewById(R.id.artist_line);
				labelText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (line1 != null)
						line1.setVisibility(View.VISIBLE);
					if (labelText != null) {
						labelText.setText(trackInfoArtist);
						labelText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (line1 != null)
						line1.setVisibility(View.GONE);
					if (labelText != null)
						labelText.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				line1 = trackInfoView.findViewById(R.id.album_line);
				labelText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (line1 != null)
						line1.setVisibility(View.VISIBLE);
					if (labelText != null) {
						labelText.setText(trackInfoAlbum);
						labelText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (line1 != null)
						line1.setVisibility(View.GONE);
					if (labelText != null)
						labelText.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				line1 = trackInfoView.findViewById(R.id.year_line);
				labelText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (line1 != null)
						line1.setVisibility(View.VISIBLE);
					if (labelText != null) {
						labelText.setText(trackInfoYear);
						labelText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (line1 != null)
						line1.setVisibility(View.GONE);
					if (labelText != null)
						labelText.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				line1 = trackInfoView.findViewById(R.id.shoutcast_line);
				labelText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (line1 != null)
						line1.setVisibility(View.VISIBLE);
					if (labelText != null) {
						labelText.setText(trackInfoShoutcast);
						labelText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (line1 != null)
						line1.setVisibility(View.GONE);
					if (labelText != null)
						labelText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				line1 = trackInfoView.findViewById(R.id.description_line);
				labelText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (line1 != null)
						line1.setVisibility(View.VISIBLE);
					if (labelText != null) {
						labelText.setText(trackInfoDescription);
						labelText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the content height is
						// known; it is applied only when a description is present.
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
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (line1 != null)
						line1.setVisibility(View.GONE);
					if (labelText != null)
						labelText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// A live stream is queried for stream data unless its URL equals lastBadUrl. Any
			// other track is read from its asset or stream by URL.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						// Kept set during the lookup so onSaveInstanceState can store it and the
						// lookup can be restarted after a rotation.
						pendingTrackInfoItem = item;
						Radio242306$15 listener = new Radio242306$15(this, item);
						
						MetadataTask2 task = new MetadataTask2(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						// A stream whose URL equals lastBadUrl is not queried again; the dialog
						// opens with empty stream data.
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					Radio242306$16 callback = new Radio242306$16(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						
						// Assets are opened relative to the playlist folder when it is set: folder
						// "music" and URI "a.mp3" give "music/a.mp3". If the asset cannot be
						// opened, the lookup state is cleared and a runnable built with the item
						// is posted to the handler.
						String filename = "";
						try {
							filename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								filename = playlist.folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Radio242306$17(this, item));
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(callback);
						metadataTask = task;
						String filename = item.uri;
						task.execute(new String[]{filename});
					}
				}
			}
			else {
				// Without a pending item, a runnable built with this activity is posted instead of
				// starting a lookup.
				if (handler != null)
					handler.post(new Radio242306$18(this));
			}
			break;
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A toolbarColor of -1 leaves the control bar background alone. The text colour is then passed
	 * to applyToolbarTheme, where -1 means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
	    	LinearLayout actionLayout = (LinearLayout)findViewById(R.id.music_controls);
	    	if (actionLayout != null) {
	    		actionLayout.setBackgroundColor(this.toolbarColor);
	    	}
		}
		applyToolbarTheme(textColor);
	}
	
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}
	
}
