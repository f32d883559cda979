/*
 * An Android activity that shows a radio playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. It mirrors the
 * service's local broadcasts back into a title, a time text, a seek bar and play/pause buttons.
 * The playlist is built straight from resource arrays in onCreate, or, when it needs expansion, is
 * loaded, expanded and saved by Radio242305_PlaylistManager. That manager's results arrive through
 * PlaylistManagerReceiver and are handed on to the service. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop unbinds the services and
 * unregisters the receivers. Each time the cache service connects, a CacheSyncTask matches every
 * item's cache state against the disk and the player. Row context menus set a ringtone,
 * notification or alarm sound through permission prompts, share a track, or open a track-info
 * dialog that background metadata tasks fill.
 */
package com.mivorio.dev666623.app848985;

import android.Manifest.permission;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
 * PlaylistAdapter receives this instance three times in refreshPlaylistView, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected. The play, pause
 * and stop buttons wired in onCreate report to onClick.
 */
public class Radio242305 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the label resource as not yet resolved. onCreate resolves it once through
     * ThemeColors.appLabelRes, and both share paths pass it to ThemeColors.nameFor when no track
     * text can be built.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * Starting colour for the control icons and for the time and title text. applyThemeColors
     * keeps it when it gets -1 and no toolbar theme resolves; in every other case it is
     * overwritten.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The list the adapter shows. It is replaced wholesale when the playlist manager reports a
     * load or expansion. In onServiceConnected it is replaced by the service's own instance when
     * the two match, so code should read the field each time rather than keep an old reference.
     */
    private Playlist playlist;
    private CacheHelper pendingPlaylistTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Raised by showRefreshMenuItem when refresh progress is asked for before the menu item
     * exists; onCreateOptionsMenu then expands the item. It survives recreation through the
     * instance state bundle.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is set when the
     * resource tracks need expanding.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.needsExpansion says the playlist manager must expand the resource tracks.
     * In that case onStop saves the list and onRestart reloads it or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * One-shot start request, raised on a fresh launch that did not come from a notification.
     * Whichever of refreshPlaylistView and onServiceConnected first has both a playlist and a
     * service consumes it and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * consumed the same way as autoPlayOnStart and takes priority over it.
     */
    private int autoPlayTrack = -1;
    /**
     * Raised in onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * and cleared again in onPause.
     */
    private boolean resumedFromRetain;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept even while no title view exists, so it can be
     * saved, restored, and compared with the no_track string by the broadcast receiver.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The ringtone, notification and alarm actions start disabled. While they are off,
     * onCreateItemContextMenu adds no entries for them and onContextItemSelected ignores their
     * groups; sharing starts enabled.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * showToast reuses one Toast, so a quick series of shuffle or repeat messages replaces the
     * visible text instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * serviceBinding is raised when bindService is called, and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind that is still in progress is released
     * as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * audioCacheBinding holds the value bindService returns. onStop therefore unbinds the cache
     * connection only if the system accepted the bind or the connection arrived.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there. This
     * holds for the track-info updates and failure toasts even when a background task's callback
     * posts them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * While a permission prompt or the write-settings screen is open, pendingRequestCode keeps the
     * ringtone group number (1, 2 or 3) and pendingRequestType keeps the playlist item index. Both
     * are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private int initialRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance of this activity; only isParentReachable uses it here.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Name of the shared preferences file for the shuffle and repeat modes. It is separate from
     * the per-activity getPreferences file, which holds the list position and the player-state
     * keys below.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev666623.app848985.AudioActivity";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible; its OK button or a cancel clears
     * it.
     */
    boolean showingTrackInfo;
    /**
     * URL that isNewUrl compares against: a live stream whose uri equals it skips the metadata
     * query. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * Item whose info is being fetched. It is non-null while dialog 3 runs a task, and it is saved
     * so the fetch can restart after recreation.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Texts shown in dialog 2; a null or empty one hides its section there.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick alternates the time text between hidden and shown. With progressBlinkOn false,
        // the first tick hides the text and raises the flag, and the next tick shows it again.
        // Nothing happens while no time view has been found.
        @Override
        public void run() {
            if (null != currentTimeView) {
                int visibility = View.INVISIBLE;
                if (progressBlinkOn) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Colours the play, pause and stop icons and the title and time text. A defaultColor other
     * than -1 is used directly. -1 asks for the toolbar theme's primary colour, and when that
     * theme attribute does not resolve, the current iconColor stays. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch's text colour.
     */
    private void applyThemeColors(final int defaultColor) {

        int color, themeId;

        if (defaultColor != -1) {
            color = defaultColor;
            this.iconColor = defaultColor;
        } else {
            themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
                this.iconColor = color;
            } else
                color = this.iconColor;
        }

        // textColor starts equal to the chosen colour and becomes ThemeUtils.tint of the toolbar
        // theme when that attribute resolves. The views below are tinted with iconColor.
        this.textColor = color;

        themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.textColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), this.iconColor);
        }

        // Each control is looked up and checked for null because the controls layout may not
        // contain it. SRC_IN paints every opaque icon pixel in the colour and keeps the icon's
        // alpha shape.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.iconColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.iconColor);

        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null)
            imgView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Looks up the time view and caches it on first use; when the layout has no such view the call
     * does nothing. onStop does not clear this cache, unlike the title view's.
     */
    private void setCurrentTimeText(final String text) {

        if (this.currentTimeView == null) {

            this.currentTimeView = (TextView) findViewById(R.id.time_current);

        }

        if (this.currentTimeView != null) {

            this.currentTimeView.setText(text);

        }

    }

    /**
     * Records the text in statusText before touching the view, so the text is kept for saving and
     * comparison even when the view is absent. The view is cached, and looked up again after
     * playTrack or onStop clears the cache.
     */
    private void setTrackTitle(final String title) {

        this.statusText = title;

        if (this.trackTitleView == null) {

            this.trackTitleView = (TextView) findViewById(R.id.track_title);

        }

        if (this.trackTitleView != null) {

            this.trackTitleView.setText(title);

        }

    }

    /**
     * Turns a RingtoneManager type into the label used in error messages. Any other value throws
     * IllegalArgumentException, so callers must pass only these three constants.
     */
    private String getRingtoneTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Does nothing unless a service is set and holds this activity's list. The title is read from
     * the service only when trackTitleView is null, which playTrack and onStop arrange in order to
     * force a refresh. A position of -1 shows "0:00". While playing, progressUpdater is posted
     * after 1000 ms and then reschedules itself every second.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getNowPlayingText());

                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    if (null != this.currentTimeView) {
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else
                this.setCurrentTimeText("0:00");

            // The buttons are updated even when the service holds no track, so a list with nothing
            // loaded shows the play button.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap the list
     * into it. It then scrolls to the saved listIndex and, if a service is set, consumes any
     * pending auto-play request.
     */
    private void refreshPlaylistView() {

        if (this.playlistRecycler == null) {

            return;

        }

        if (this.playlistRecycler.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                this.playlist,
                R.layout.audio_list_row_radio242305
            );
            playlistRecycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // listIndex is written by savePlaylistState in onPause or before a refresh. It is 0 when
        // never saved, so the list starts at the top.
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null) {

            boolean isSame;

            // An explicit track wins over autoPlayOnStart. Playback starts only when the service
            // is stopped, or paused on a different list, so a track paused on this same list is
            // left alone. Example: launched with AutoPlayTrack 2 and the service stopped,
            // playTrack(2) runs and both requests are cleared. Without a service, the request
            // waits for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                isSame = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayOnStart = false;
            } else if (this.autoPlayOnStart) {
                isSame = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrack(0);
                }
                this.autoPlayOnStart = false;
            }

        }

    }

    /**
     * The file is opened by name, so every caller that uses AUDIO_ACTIVITY_PREFS sees the same
     * stored modes.
     */
    private SharedPreferences getPlaylistPreferences() {

        return this.getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);

    }

    /**
     * Mode precedence is this activity's playlist first, then the service's mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        if (null == mode) {
            if (null != this.playlist) {
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;

    }

    /**
     * Writes the shuffle mode into the activity's list and the service's list, which can be the
     * same object after onServiceConnected. It stores the mode name under PLAYLIST_MODE with a
     * synchronous commit and toasts the message when it is non-empty. The options menu passes null
     * for a silent change. mode must not be null because mode.name() is called.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for the repeat mode stored under REPEAT_MODE; the service
     * receives the mode through setRepeatMode instead of a field write.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Saves the first fully visible row, the player state and the current index into the
     * per-activity preferences. Nothing is written before the layout manager exists, and
     * NO_POSITION (no row fully visible) is saved as 0.
     */
    private void savePlaylistState() {

        int listIndex;
        listIndex = 0;

        if (this.layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent only names the file, so the list itself is handed over through the manager's
     * static setter before the service starts. PlaylistManagerReceiver listens for the
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.SAVE",
            null, this,
            Radio242305_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242305_playlist.json");
        Radio242305_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True when the service holds a list that matches this activity's list; it says nothing about
     * whether audio is actually playing. Broadcast handling and most button logic are gated on it.
     */
    private boolean isPlaylistPlaying() {

        return this.audioService != null &&
               this.playlist != null &&
               this.playlist.matches(this.audioService.getPlaylist());

    }

    /**
     * False when the cache service is not set or the name is null or empty. Otherwise it asks the
     * cache service for the full path and checks that the file exists. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return this.audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Sets the current index on the activity's list, then fetches the row's item through the
     * adapter, so the recycler must already have its adapter. It acts only when that item exists
     * and a service object is set. The service then gets this list with auto-play off, plus a play
     * intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {

        AudioItem item;

        if (this.playlist != null) {

            this.playlist.setCurrentIndex(index);

        }

        item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi read the new now-playing text
            // from the service.
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind; the connection callback then
            // refreshes the UI.
            if (this.serviceBound) {
                this.refreshPlaybackUi();
            } else {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * The checks run in this order, and each failure shows a long toast and stops. External
     * storage must be mounted, a playlist must exist, the index must be valid, the item must not
     * be a live stream, and a ringtone also needs telephony. Example: a ringtone request on a
     * device whose phone type is PHONE_TYPE_NONE gets unable_to_set_ringtone_on_wifi. The work
     * itself goes to SetRingtoneService with the item, the list folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {

        AudioItem item;

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String s_3 = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, s_3, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        item = null;

        if (this.playlist.isValidIndex(itemIndex)) {

            item = this.playlist.getItem(itemIndex);

        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                String s_2 = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, s_2, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isTelephonyAvailable() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);

        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * ringtoneType here is the menu group number 1, 2 or 3, not a RingtoneManager constant. It
     * doubles as the permission request code so onRequestPermissionsResult can tell the three
     * apart. The parameter order differs from setRingtoneFromItem's.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {

        pendingRequestCode = ringtoneType;
        pendingRequestType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When Android wants a rationale, a confirm dialog comes first. OK requests the
            // permission with the stored code; Cancel, any other button, or dismissing the dialog
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio242305.this,
                                    new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oCl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, oCl);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {

            // With storage permission already granted, the group number is translated: 1 to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. TYPE_ALARM's library
            // value is 4, so the numbers cannot be passed through unchanged. Any other value does
            // nothing.
            switch (ringtoneType) {

                case 1:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished once it is handled directly, so the pending pair is reset.
            pendingRequestCode = -1;
            pendingRequestType = -1;

        }

    }

    /**
     * Both buttons share one listener, which tells them apart by which. The cancel listener covers
     * the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();

    }

    /**
     * May be called from a metadata task's callback. The task and item fields are cleared at once,
     * then the UI work is posted: progress dialog 3 is removed, the info texts are built, and
     * dialog 2 is shown, whose onPrepareDialog copies the texts into the views. Artist, album and
     * year are cleared, so those rows hide after a fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (null != this.uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio242305.this.removeDialog(3);

                    String shoutcast;

                    // StreamInfo.empty() is compared by reference. Example: title "Jazz" and song
                    // title "Tune" give "Jazz", a blank line, then "Tune"; an empty song title
                    // leaves just "Jazz". The details block puts the online or offline status,
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (null != info &&
                        info != StreamInfo.empty()) {
                        String linefeed = System.getProperty("line.separator");

                        shoutcast = info.getSongTitle();
                        trackInfoTitle = (shoutcast.length() > 0 ? item.title + linefeed + linefeed + info.getSongTitle() : item.title);
                        shoutcast = Radio242305.this.getString(
                                    info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed +
                                        Radio242305.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed +
                                        Radio242305.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed +
                                        Radio242305.this.getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed +
                                        Radio242305.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position starts at the top for fresh info; only restored state
                    // supplies any other value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio242305.this.showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. While lastFailedUrl is null, every
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return (null != url &&
                !url.equals(this.lastFailedUrl));
    }

    /**
     * Pause is visible only when playing is true and the service holds this list; in every other
     * case play is visible and pause is gone. The local variable enabled hides the static field of
     * the same name.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enabled = (playing && isPlaylistPlaying());
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (enabled) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar, once found, and the time text from the service position. It reposts
     * itself after 1000 ms while the service is playing, so the ticks stop on their own after a
     * pause or stop. A position of -1 shows "0:00". Without a seek bar it reposts on
     * currentTimeView instead.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". A remote
     * item also gets a space and its uri. With no title the uri alone is used. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String s = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String first, second, third;
                first = item.artist;
                second = item.album;
                third = item.year;
                boolean haveFirst = (first != null && first.length() > 0);
                boolean haveSecond = (second != null && second.length() > 0);
                boolean haveThird = (third != null && third.length() > 0);
                // The parenthesised part appears only when the artist, album or year is non-empty,
                // and absent parts leave no empty commas. Example: title "Song" with only album
                // "B" gives "Song (B)".
                if (haveFirst || haveSecond || haveThird) {
                    s = t + " (";
                    if (haveFirst) {
                        s += first;
                        if (haveSecond) {
                            s += ", " + second;
                        }
                        if (haveThird) {
                            s += ", " + third;
                        }
                    } else if (haveSecond) {
                        s += second;
                        if (haveThird) {
                            s += ", " + third;
                        }
                    } else if (haveThird) {
                        s += third;
                    }
                    t = s + ")";
                }
                if (item.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                s = t;
            } else {
                // If the uri is also null or empty, s stays "" and the method returns "", which
                // lets both share paths fall back to the app name.
                t = item.uri;
                if (t != null && t.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }

    /**
     * Asks first with a confirm dialog. OK opens the system screen that lets this package change
     * system settings, using request code 50 so onActivityResult can retry the stored ringtone
     * request. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {

        pendingRequestCode = ringtoneType;
        pendingRequestType = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev666623.app848985");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener oCl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, oCl);

    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and the toast
     * is shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Builds the string "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper, given the "material" argument, decides whether the parent activity
        // can be reached.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate uses for the toolbar
        // title.
        return this.getString(R.string.Radio242305_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so true is returned
     * there; newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * A null TelephonyManager counts as available; otherwise any phone type except PHONE_TYPE_NONE
     * does. The result hides the ringtone menu entry and rejects ringtone requests on devices
     * without telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (telManager == null || (telManager != null && telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long ageInMilliSecs) {
        Intent intent = new Intent(
            "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.LOAD",
            null, this,
            Radio242305_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242305_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliSecs);
        this.startService(intent);
    }

    /**
     * Starts a fresh expansion. A new list from the expander, with the same storage name and
     * modes, is placed with the manager, and the intent carries the four resource-array ids and
     * asks for a save afterwards. The refresh item shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Radio242305_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242305/radio_playlist_848985_666623_242305";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = this.getClass().getName();
        Radio242305_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242305_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242305_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242305_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242305_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242305_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    /**
     * If the refresh item exists, its action view is expanded now and the pending flag is cleared.
     * Otherwise the flag is raised, so onCreateOptionsMenu expands the item once the menu is
     * built.
     */
    private void showRefreshMenuItem() {

        boolean ok;

        if (null != this.refreshMenuItem) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            ok = false;
        } else {
            ok = true;
        }

        this.refreshAnimating = ok;
    }

    /**
     * Collapses the refresh action view when it exists, and always clears the pending flag so a
     * menu built later does not start the progress again.
     */
    private void hideRefreshMenuItem() {

        if (null != this.refreshMenuItem) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;

    }

    // Copies the playing position of the service's playlist into the given playlist
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // Skips everything when the service or the list is null. oldPlaylist.equals(playlist)
        // compares against the field, which both callers set to the argument before calling.
        if (audioService != null && currentPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals(playlist)) {
                    // When the service holds a different list object that does not match, nothing
                    // changes and the service keeps its own list. For a matching list, the index
                    // comes from the service's list if it still points at the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by uri. Example: the service plays the old index 4, which
                    // sits at index 2 in the new list, so 2 becomes current.
                    if (!oldPlaylist.matches(currentPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = currentPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                            currentTrackIndex = -1;
                    }
                    // An invalid index, including -1, leaves the new list's current index
                    // unchanged.
                    if (currentPlaylist.isValidIndex(currentTrackIndex))
                        currentPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // The player state is copied whenever the service has a list. Unless the mismatch
                // return above was taken, the service is then given the new list, even when it had
                // none.
                currentPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Initialize the activity
     *
     * @param savedInstanceState  Activity's saved instance state
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Becomes true when saved state shows the track-info dialog open or a fetch in progress;
        // it makes the playlist load use an age of 0.
        boolean trackInfoPending = false;

        super.onCreate(savedInstanceState);

        // onStart registers its receivers through broadcastManager, so the manager is set first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio242305_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID leaves the inflated view's own
        // id in place. The stub is hidden if inflation yields nothing.
        final ViewStub audioControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsView != null) {
            audioControlsView.setLayoutResource(R.layout.radio_controls);
            audioControlsView.setInflatedId(View.NO_ID);

            final View importedControls = audioControlsView.inflate();
            if (importedControls == null) {
                audioControlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and send their clicks to onClick; a button the
        // layout lacks is skipped.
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

        // The recycler is used here, in playTrack and in the receivers without a null check, so
        // the layout must provide it.
        this.playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        this.playlistRecycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistRecycler.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        int start = -1;
        Intent intent;

        // Restores the track-info texts, refresh flags and title that onSaveInstanceState wrote. A
        // saved fetch item also counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.trackInfoItem) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh launch that did not come from a notification auto-plays from the first track,
        // and AutoPlayTrack picks a specific one. Example: a launch from a notification with
        // AutoPlayTrack 3 gives autoPlayTrack 3 and autoPlayOnStart false, so only track 3 is
        // requested.
        intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            start = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayTrack = start;
        this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is idle, a list that needs expansion is loaded from its saved file; any
        // other list is built straight from the four resource arrays and shown at once. When the
        // manager is busy, the flags are recomputed only on a fresh start, and the list arrives
        // later through PlaylistManagerReceiver.
        if (!Radio242305_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242305_track_types, R.array.Radio242305_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. 0 is passed when track-info state
                // was restored.
                this.loadPlaylist((!this.showingTrackInfo && !trackInfoPending ? 24L * 60L * 60L * 1000L : 0));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = "Radio242305/radio_playlist_848985_666623_242305";
                Playlist.PlaylistExpander filled = expander.withResources(this,
                           R.array.Radio242305_track_files,
                           R.array.Radio242305_track_titles,
                           R.array.Radio242305_track_descriptions,
                           R.array.Radio242305_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerName = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.refreshNeeded = Playlist.needsExpansion(this, R.array.Radio242305_track_types, R.array.Radio242305_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            // If the busy manager is expanding, refresh progress is shown, deferred until the menu
            // exists if necessary.
            if (Radio242305_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.initialRotation = d.getRotation();
        }

        // -1 derives the colours from the toolbar theme; the swatch callback may recolour the
        // controls later.
        this.applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are reloaded into the same container that onCreate filled.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play, pause and stop do nothing while no service object is set. Prev and next go to
            // the service when it holds this list; otherwise they only move this list's current
            // index and redraw the rows.
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this list to the service and sends a play intent for the list's
                    // current index, or for 0 when there is no list.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;

                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra(
                            "com.mivorio.dev666623.app848985.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0
                        );
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();

                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (this.isPlaylistPlaying()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (this.isPlaylistPlaying()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter<?> adapter = this.playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode, with a toast each time.
                case R.id.indicator_shuffle:
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                    // mode counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {

        // Negative indexes such as RecyclerView.NO_POSITION are ignored; any other row starts
        // playing through playTrack.
        if (index < 0)
            return;

        this.playTrack(index);

        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids carry the playlist index. The groups are 6 for
        // track info (only for a non-null item), 1 for ringtone (which also needs telephony), 2
        // for notification sound, 3 for alarm sound and 4 for share. An invalid index or no
        // playlist gives an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && isTelephonyAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 goes to the base class. Groups 1 to 3 go through the write-settings
        // prompt first when canWriteSettings is false, and otherwise straight to the storage
        // permission step. Example: group 2 on API 23 without that grant calls
        // requestWriteSettingsPermission(2, index), and returning from the settings screen with
        // the grant retries through onActivityResult.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                // A plain break inside the inner switch lands on the analytics lines and returns
                // true. break groups leaves the outer switch and reaches the return true below it.
                // Every group handled here therefore reports the item as consumed, even when its
                // action did nothing.
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            // Shares the buildListeningText result for the chosen item, or a
                            // listening_to line with the app name when that text is empty.
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildListeningText(selected);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Groups 11 to 19 act on caching and playback for the item at itemId;
                        // unknown groups go to the base class.
                        switch (groupId) {
                            case 11:
                                // For a downloadable, non-live item, a PendingIntent is built that
                                // plays this track when started. It carries the playlist id, the
                                // manager's action prefix, the title and a pending load intent for
                                // the saved JSON file. It goes to the bound cache service's
                                // download, or into a DOWNLOAD intent with AUTOPLAY when the cache
                                // service is not set. A null PendingIntent shows
                                // error_unable_to_start_audio_service.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Fresh request codes from IdGenerator keep these
                                        // PendingIntents apart from earlier ones, which
                                        // PendingIntent.getService would reuse for an equal intent
                                        // with the same code.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio242305_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio242305_PlaylistManager.createLoadIntent(this,
                                                "Radio242305_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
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
                            case 12:
                                // Queues a download without playback, through the bound cache
                                // service or through a DOWNLOAD intent with AUTOPLAY false.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs a cache service object; without one nothing
                                // happens.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Both groups play the item through playTrack.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop apply only when the service holds this list and
                                // the item is its current one, so other rows cannot pause
                                // unrelated playback.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Resets the item's stored progress to 0, stopping playback first
                                // when the item is the current track of the playing list. The rows
                                // redraw only if something changed and an adapter exists.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.matches(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletes the cached file through the cache service object, or
                                // with a DELETE intent when none is set.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is stored for onPrepareDialog, which starts the fetch when
                // dialog 3 is shown.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen that requestWriteSettingsPermission
        // opens. If the grant now exists and a request is pending, setRingtoneWithPermission
        // retries it and may still prompt for storage; otherwise the pending pair is dropped.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone group number from setRingtoneWithPermission, and
        // pendingRequestType is the item index. An empty result array, as when the prompt is
        // interrupted, or a denial does nothing. The pending pair is reset after every result,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate. The scroll position is read from the live dialog
        // only while it is showing; otherwise the key is left out and onCreate falls back to 0.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved every time the screen leaves the
        // foreground, so refreshPlaylistView can scroll back.
        this.savePlaylistState();
        this.resumedFromRetain = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when showShareAction is true,
        // and removed otherwise.
        if (this.showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                final int share_action = MenuItem.SHOW_AS_ACTION_ALWAYS;
                menuItem.setShowAsAction(share_action);

                if (menuItem != null) {
                    menuItem.setShowAsAction(share_action);
                    int menu_icon = R.drawable.ic_share_black_24dp;
                    menuItem.setIcon(menu_icon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is true, and a progress request made
        // before the menu existed is applied now. The base class's three-argument overload
        // finishes the menu.
        if (this.refreshNeeded) {
            menuItem = menu.findItem(R.id.refresh);
            this.refreshMenuItem = menuItem;
            if (this.refreshAnimating) {
                this.showRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Unhandled items, including the repeat options while no playlist exists, fall through to
        // the base class.
        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved before the manager rebuilds the list, so the
                // refreshed view can scroll back.
                this.savePlaylistState();
                this.expandPlaylist();

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, adding the uri for a remote item. Without a service track, it uses the
                // list's current item. Example: with nothing loaded and no current index the text
                // stays empty, so the app-name line is shared.
                String text = "";
                if (this.audioService != null &&
                    this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null &&
                    this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (text.length() <= 0) {
                    text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This screen has no jump action; the item always answers with the
                // no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (null != this.audioService) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's saved status is read on return. EXPANDED runs the
        // expansion again and SAVED reloads the file with a one-day age limit; other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242305_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the audio service with the START action unless a bind is done or in progress. The
        // three receivers are created only while null, and onStop nulls them, so each start
        // registers each receiver once.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent;
            intent = new Intent(
                "com.mivorio.dev666623.app848985.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra(
                "com.mivorio.dev666623.app848985.extra.PLAYER_TYPE",
                3
            );
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound) {
            // The boolean from bindService is kept, so onStop unbinds only when the bind was
            // accepted or the connection arrived.
            this.audioCacheBinding = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Uses the service object kept from an earlier connection, if any; a new connection calls
        // refreshPlaybackUi again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding. The cache sync is cancelled, both services are unbound, blinking stops with
        // the time left visible, and the receivers are unregistered. The cached title view and
        // seek bar are dropped so they are looked up again; audioService itself is kept until
        // onDestroy.
        if (this.playlistExpandable && !Radio242305_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        this.progressBlinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.audioCacheBound || this.audioCacheBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and clears its references before the activity goes
        // away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {

        // A background of -1 leaves the controls bar colour alone. The text colour goes to
        // applyThemeColors, where -1 again means the colour is derived from the theme.
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(text);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to a ServiceBinder that wraps the AudioService. After connecting,
            // the UI refreshes and the time blinks if this list is paused. A service with no list
            // or an empty one receives this list. A service with a matching list keeps its own
            // instance, which this activity and its adapter adopt, so both share one current index
            // and state.
            audioService = ((ServiceBinder<AudioService>) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null &&
                isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null ||
                    currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Like refreshPlaylistView, this path starts the requested track only when the
                // service is stopped, or paused on a different list.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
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
            // Only serviceBound is cleared; audioService keeps the last object, so later calls
            // still reach it until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service is given its file names and a new CacheSyncTask
            // runs against this activity. This happens on every connection, so each onStart that
            // binds ends with a resync of the cache states.
            audioCacheService = ((ServiceBinder<AudioCacheService>) binder).service.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242305_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio242305.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Mirrors audio service broadcasts into the controls; every broadcast is dropped unless the
     * service holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String item;
            String message;

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be a PlaybackState name; valueOf throws for any other text.
                item = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(item)) {
                    // Preparing shows the new title and the pause button, stops any blink, and
                    // resets the time and progress to zero.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null &&
                            currentTimeView != null) {
                            progressBlinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the time and progress, shows the play button, and clears the
                    // title unless it already reads no_track. The seek bar is looked up here if it
                    // is still unknown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads the position and title, and refreshPlaybackUi restarts the
                    // one-second ticker.
                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null &&
                            currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change, so the per-row indicators follow
                // the service.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, any title other than
                // no_track is cleared instead. Example: a text change that arrives after a stop
                // keeps the title empty rather than showing the old track name.
                item = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                if (item == null || item.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                } else {
                    message = item;
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an absent message changes nothing.
                message = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; onReceive only
     * classifies the action and changes no state or UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean result = "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!result) {
                result = "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives intents about the playlist manager's current state
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // updated is judged against the old list, before the swap, and decides the extra
                // setPlaylist call after the refresh.
                boolean updated = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist))) {
                    updated = true;
                }

                // The loaded list always gets repeat OFF and keeps the shuffle mode that was read
                // from the old list before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio242305_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // The order matters: the service's position is copied into the new list before
                    // the view is refreshed and the list is saved.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (updated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the list is rebuilt by a fresh
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as for PLAYLIST_LOADED but without savePlaylist, since the expansion
                // was started with SAVE_AFTER_EXPANDING. The refresh progress collapses even when
                // no list arrived.
                boolean updated = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist))) {
                    updated = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio242305_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenuItem();
            } else if ("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242305.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, which is to collapse the refresh progress.
                String string_status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (string_status != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(string_status);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Syncs the cache states of the playlist's items with the files on disk and the player
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the owner's fields from
         * the background thread.
         */
        Radio242305 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean syncDone;
            boolean cachingOn;
            boolean prefetchOn;

            syncDone = false;
            // The playlist and service are read once, while the cache service is read from the
            // owner on every use.
            Playlist playlist = this.owner.playlist;
            AudioService service = this.owner.audioService;
            if (playlist != null && this.owner.audioCacheService != null) {
                cachingOn = CachePrefs.isCacheEnabled();
                prefetchOn = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isPlaylistPlaying = playlist.matches(service.getPlaylist());
                    // When this list is not the service's, currentTrack is AudioItem.empty(), and
                    // every use of isCurrentTrack below is paired with isPlaylistPlaying.
                    AudioItem currentTrack = (isPlaylistPlaying ? service.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    // The loop checks isCancelled for each track, so onStop's cancel stops it
                    // between items.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUrl = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (this.owner.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(trackUrl);
                                // Availability follows the disk. An available entry whose file is
                                // gone, or whose caching is off, becomes unavailable. A DOWNLOADED
                                // entry becomes available when its file exists with caching on,
                                // and drops to NONE otherwise. Example: with caching on, a
                                // DOWNLOADED track whose file was deleted becomes NONE.
                                if (cacheItem.available) {
                                    if (!(cachingOn && this.owner.isCachedFileOnDisk(cacheItem.path))) {
                                        this.owner.audioCacheService.setAvailable(trackUrl, false);
                                        syncDone = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingOn && this.owner.isCachedFileOnDisk(cacheItem.path)) {
                                        this.owner.audioCacheService.setAvailable(trackUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    syncDone = true;
                                }
                                // state is the value read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track that is downloadable and
                                // not live starts downloading, which does not raise syncDone. A
                                // PLAYING or STREAMING mark left on a track the service is not
                                // playing becomes STOPPED.
                                if (prefetchOn &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() &&
                                        !track.type.isLiveStream()) {
                                        this.owner.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isCurrentTrack)) {

                                    this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    syncDone = true;
                                }
                            }
                            // The service's real state then wins for its current track: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    syncDone = true;
                                } else if (service.isPaused()) {
                                    this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    syncDone = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service object, only the availability rules run.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUrl = track.uri;
                            if (this.owner.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.available) {
                                    if (cachingOn && this.owner.isCachedFileOnDisk(cacheItem.path)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setAvailable(trackUrl, false);
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (cachingOn && this.owner.isCachedFileOnDisk(cacheItem.path)) {
                                        this.owner.audioCacheService.setAvailable(trackUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                syncDone = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;
            }
            // syncDone tells onPostExecute whether any entry changed.
            return new Boolean(syncDone);
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            // The rows are redrawn on the main thread only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && result &&
                this.owner.playlistRecycler != null) {
                RecyclerView.Adapter adapter = this.owner.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Delivers a metadata result for item and acts only when its context is an AppCompatActivity.
     * A null result posts a retrieve-failed toast; any other result goes to showTrackInfo.
     */
    private class MetadataInfoCallback {
        Context context;
        AudioItem item;

        MetadataInfoCallback(Context context, AudioItem item) {
            this.context = context;
            this.item = item;
        }

        public void onComplete(StreamInfo info) {

            AppCompatActivity activity;
            AudioItem item;

            if (this.context instanceof AppCompatActivity) {
                activity = (AppCompatActivity) context;
            } else {
                activity = null;
            }
            item = this.item;
            if (null != activity && item != null) {
                if (info == null) {
                    uiHandler.post(new RetrieveFailedRunnable(activity, item));
                } else {
                    Radio242305.this.showTrackInfo(item, info);
                }
            }
        }
    }

    /**
     * A non-empty result goes to showTrackInfo. Otherwise an asset item posts the file-open
     * failure toast and a live stream posts the retrieve-failed toast. Other items get neither a
     * toast nor the info dialog on this path.
     */
    private class StreamInfoCallback {
        Context context;
        AudioItem item;

        StreamInfoCallback(Context context, AudioItem item) {
            this.context = context;
            this.item = item;
        }

        public void onComplete(StreamInfo info) {
            AppCompatActivity activity;
            AudioItem item;

            if (this.context instanceof AppCompatActivity) {
                activity = (AppCompatActivity) context;
            } else {
                activity = null;
            }
            item = this.item;
            if (null != activity && item != null) {
                if (null != info &&
                    info != StreamInfo.empty()) {
                    Radio242305.this.showTrackInfo(item, info);
                } else {
                    if (item.isAsset()) {
                        uiHandler.post(new FileOpenFailedRunnable(activity, item));
                    } else if (item.type.isLiveStream()) {
                        uiHandler.post(new RetrieveFailedRunnable(activity, item));
                    } else {
                        if (null != info &&
                            info != StreamInfo.empty()) {
                            Radio242305.this.showTrackInfo(item, info);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the activity and item that the toast runnables below read when they run from
     * uiHandler.
     */
    private abstract static class ToastRunnable implements Runnable {
        AppCompatActivity activity;
        AudioItem item;

        ToastRunnable(AppCompatActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    private static class FileOpenFailedRunnable extends ToastRunnable {
        FileOpenFailedRunnable(AppCompatActivity activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public void run() {
            if (this.item != null && this.activity != null) {
                // Message: the item title, a blank line, then the file-open failure text.
                String message = this.item.title + "\n\n" + activity.getString(R.string.track_info_file_failed_to_open);
                Toast.makeText(activity,
                        message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class RetrieveFailedRunnable extends ToastRunnable {
        RetrieveFailedRunnable(AppCompatActivity activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public void run() {
            if (this.item != null && this.activity != null) {
                String title = this.item.title;
                // track_has_no_title replaces a null or empty title in the formatted message.
                if ((title == null) || (title.length() == 0)) {
                    title = activity.getString(R.string.track_has_no_title);
                }
                String message = activity.getString(R.string.track_info_failed_to_load, title);
                Toast.makeText(activity,
                        message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class NoItemRunnable implements Runnable {
        AppCompatActivity activity;

        NoItemRunnable(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Shows the could-not-get-item toast when the runnable has a non-null activity.
            if (activity != null) {
                Toast.makeText(activity,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;

        // Dialog 2 is the track-info dialog and dialog 3 is the indeterminate progress shown while
        // a fetch runs. The inflated info view is stored for onPrepareDialog and
        // onSaveInstanceState, and closing dialog 2 by OK or cancel clears showingTrackInfo.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                               Radio242305.this.showingTrackInfo = false;
                           }
                       });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio242305.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels and forgets a running fetch and removes
                // dialog 3. The next showDialog(3) then builds the dialog anew, and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio242305.this.trackInfoTask != null) {
                            Radio242305.this.trackInfoTask.cancel(true);
                            Radio242305.this.trackInfoTask = null;
                            Radio242305.this.trackInfoItem = null;
                            Radio242305.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // onPrepareDialog runs every time showDialog is called. Dialog 2 is therefore refilled
        // from the stored texts, and dialog 3 starts a fetch each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {

                // Skipped unless the dialog is meant to show and its view exists; the title falls
                // back to track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;
                    int visibility;
                    TextView artist;
                    TextView album;
                    TextView year;
                    TextView shoutcast;
                    TextView description;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, divider line and text are shown only when its string
                    // is non-empty, and hidden otherwise. showTrackInfo clears artist, album and
                    // year, so only restored state can fill those sections.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (artist != null)
                            artist.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (album != null)
                            album.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (year != null)
                            year.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (shoutcast != null)
                            shoutcast.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(visibility);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog lays out. This happens only when a description is
                            // shown.
                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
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
                        visibility = View.GONE;
                        if (heading != null)
                            heading.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (description != null)
                            description.setVisibility(visibility);
                    }

                    break;
                }
                break;
            }
            case 3:

                AudioItem item;

                item = this.trackInfoItem;

                // For a live stream, a URL other than lastFailedUrl is queried with
                // MetadataTask2. The failed URL is not queried again and shows the title-only
                // dialog at once. Other items use AssetInfoTask for bundled assets and
                // StreamInfoTask otherwise. A null item only shows an error toast.
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            this.trackInfoItem = item;
                            Radio242305$15 callback = new Radio242305$15(this, item);
                            MetadataTask2 task = new MetadataTask2(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        Radio242305$16 callback = new Radio242305$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                // Asset paths are relative to the playlist folder when it is set
                                // and non-empty: folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String assetsPath = this.playlist != null ? this.playlist.folder : null;
                                if (assetsPath != null && !"".equals(assetsPath)) {
                                    filePath = assetsPath + "/" + filePath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch then clears the fetch state, so a
                                // later attempt starts fresh, and posts a Radio242305$17 runnable.
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (null != this.uiHandler) {
                                    uiHandler.post(new Radio242305$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (null != this.uiHandler) {
                        uiHandler.post(new Radio242305$18(this));
                    }
                }
                break;
        }

    }

}
