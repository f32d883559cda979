/*
 * Drives a radio-style audio screen: it shows a track list in a RecyclerView, sends play, pause,
 * stop, previous and next commands to a bound AudioService by intent, and mirrors the service's
 * state onto the play and pause buttons, time label, seek bar and title. The playlist is either
 * built straight from resource arrays or comes from Radio242296_PlaylistManager, which is asked by
 * intent to load, expand or save and answers with local broadcasts. onStart binds the player and
 * cache services and registers the receivers, and onStop undoes both. Row context menus add
 * sharing, ringtone setting, cache downloads and a track-info dialog fed by background fetch
 * tasks.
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
 * The Activity for playing audio.
 */
@SuppressWarnings("deprecation")
public class Radio242296 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean retainable = true;
    /**
     * Next visibility the blink runnable applies to the time label; it flips on each tick, so the
     * label alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed on the main thread, so runnables that
     * showTrackInfo and the error paths of onPrepareDialog post to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last toolbar swatch color applied to the controls bar by onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Refreshes the position display once and reposts itself every 1000 ms while the service
     * reports playing, so the chain ends by itself at the first tick after playback stops. It
     * posts on the seek bar when that view is known and on the time label otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The service reference can be null after onDestroy; the tick then ends without
            // reposting.
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none to report; the label then shows 0:00
                // instead of a formatted time.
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
    };
    private boolean retainingInstance;

    /**
     * Builds the share text: the title with any of album, artist and year in parentheses, then the
     * uri. For example, title "T", artist "B", year "Y", no album and uri "u" give T (B, Y) u.
     * Without a title only the uri is used, and a null item or one with neither gives an empty
     * track. A non-empty track is wrapped in the listening_to string; an empty one gives "".
     */
    private String describeTrack(AudioItem item) {
        String track = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else if (hasYear) {
                            details += year;
                        }
                    }
                    details += ")";
                    title = details;
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                track = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Sets the sound type ringtoneType (1 ringtone, 2 notification, 3 alarm, matching the switch
     * below) from the item at position, once storage write permission is held. Without it the
     * request is parked in the pending fields and the type is reused as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set when the answer arrives.
     */
    private void setAsSound(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        // On this branch the pending fields stay set until the dialog, its cancel listener or the
        // permission result clears them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's one listener receives both buttons; only the positive
                // button goes on to the system prompt, while the negative button or cancelling
                // drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio242296.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu's 1, 2 and 3 onto the RingtoneManager constants; any other value sets
            // nothing but still clears the pending request below.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because, with the permission already held, the request is handed off at
            // once.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing
     * maxAgeMilliSeconds as the MAX_AGE_MILLISECS extra. The outcome comes back to
     * PlaylistManagerReceiver: PLAYLIST_LOADED adopts the result and PLAYLIST_NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.action.LOAD", null,
                Radio242296.this, Radio242296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242296_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Shows pause and hides play while playing, and the reverse otherwise. The playing flag only
     * counts when this screen's playlist is the one loaded in the service, so playback of another
     * list leaves the play button showing here. The buttons are looked up lazily because they come
     * from the controls inflated into a ViewStub in onCreate.
     */
    private void updatePlayPauseButtons(final boolean isPlaying1) {
        final boolean isPlaying = isPlaying1 && isCurrentPlaylist();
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
     * Shows an OK/Cancel dialog whose two buttons share one click listener, so callers switch on
     * the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers
     * dismissal by back or an outside touch, where no button fires.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener okId,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okId)
                .setNegativeButton(android.R.string.cancel, okId)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for null and for the value held in lastBadUrl. onPrepareDialog uses it to skip the
     * metadata fetch for that uri.
     */
    private boolean isNewUrl(String html) {
        return html != null && !html.equals(lastBadUrl);
    }

    /**
     * Parks the request, then offers to open the system write-settings screen for this package.
     * The screen's result returns to onActivityResult under request code 50, which re-enters
     * setAsSound if the permission now holds; the negative button or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playback position. When the
     * service holds a list other than the screen's current one, it goes on only if that list
     * matches the new one, and carries the current index over: the service's own index if its item
     * is the playing item, else the playing item's position in the new list, found by item and
     * then by uri. For example, if the playing item's uri sits at index 5 of the new list, index 5
     * becomes current.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service already holds the screen's current playlist object: no index needs
                // carrying, only the player state below.
                if (!servicePlaylist.equals(playlist)) {
                    // A service list with different content is left in place and the new list is
                    // not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Make sure the service's current item is selected
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the live player state so the new list reports the same state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast so quick successive messages replace the text on screen instead of
     * queuing; a null or empty message shows nothing.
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
     * Looks the time label up lazily on first use; if the view does not exist the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time texts. A newThemeColor of -1
     * means no color was supplied, so the primary color of the theme named by the toolbar_theme
     * attribute is used; if that attribute resolves to 0 the previous themeColor stays.
     * highlightColor is that theme's tint of the color, or the color itself without a theme.
     */
    private void applyToolbarTheme(int newThemeColor) {
        if (newThemeColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            themeColor = newThemeColor;
        }
        highlightColor = themeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            highlightColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), themeColor);
        }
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
     * Validates before handing the work to SetRingtoneService, stopping with a toast at the first
     * failure in this order: external storage mounted, a playlist present, a valid item at
     * position, not a live stream, and telephony when the type is a ringtone. The service receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            // getSoundTypeName accepts only the three RingtoneManager types, which are the only
            // values setAsSound and onRequestPermissionsResult pass in.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Records the text in statusText even when the view is missing, so it reaches
     * onSaveInstanceState and is restored in onCreate.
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
     * Moves the playlist cursor to index, then asks the service by intent to play that
     * TRACK_INDEX. The item is checked through the adapter, so nothing is sent when the index has
     * no row or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text again, since it only sets the title while this reference is null.
            trackTitleView = null;
            // When not bound, binding with the play intent brings the service up, and
            // onServiceConnected then refreshes the controls; when bound, the controls are
            // refreshed directly.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Names the sound type for error toasts; any value other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays (files, titles,
     * descriptions, types) and save it afterwards. A playlist built from the expander settings
     * (storage name, shuffle mode, repeat off, owner) is published through the static
     * setCurrentPlaylist before the intent goes out. The refresh animation started here runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242296_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242296/radio_playlist_848985_666623_242296";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Keeps the current shuffle choice across the rebuild.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();

        Radio242296_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242296_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242296_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242296_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242296_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242296_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnim();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved under listIndex. With both a playlist and
     * a connected service it serves a pending auto-play request; onServiceConnected does the same,
     * and whichever runs first consumes the request.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio242296));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState; the default 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // autoPlayTrack comes from the launching intent, and -1 means none was asked for.
        if (autoPlayTrack >= 0) {
            // Auto-select and play requested track
            boolean sameAs = playlist.matches(audioService.getPlaylist());
            // Reads as stopped || (paused && !sameAs). A stopped service always gets the track, a
            // paused one only when it holds a different list, and a playing service is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            // Auto-select and play first track
            boolean sameAs = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to this activity; the
     * repeat and shuffle choices are kept here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Current shuffle mode: taken from the screen's playlist, else from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Writes the first fully visible row, plus the playlist's player state and current index, to
     * this activity's preferences. The layout manager reports -1 when no row is fully visible,
     * stored as 0. commit writes synchronously, so the values are stored before the refresh
     * handler goes on to expandPlaylist. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service is connected and its playlist matches this screen's; the
     * service-driven UI updates check this first.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
     * releases need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means none.
     * The result hides the ringtone menu entry and blocks setting a ringtone in startSetRingtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh action view when the menu item exists. Before the menu is built it sets
     * progressActive instead, and onCreateOptionsMenu starts the animation once it finds the item;
     * the flag is also saved across recreation.
     */
    private void startRefreshAnim() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if there is one, and clears the deferred request either way.
     */
    private void stopRefreshAnim() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Refreshes the title, time label and buttons from the service and starts the once-a-second
     * progress ticks while it plays. It returns at once unless the service is connected and holds
     * this screen's playlist. The title is fetched only while trackTitleView is null, which is how
     * playTrack forces a refresh.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isCurrentPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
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
                    // The posted runnable keeps reposting itself while playback continues.
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the playlist through the static setCurrentPlaylist before sending SAVE, so the
     * intent itself carries only the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.action.SAVE", null,
                this, Radio242296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242296_playlist.json");
        Radio242296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 until onCreate resolves the app label id.
     */
    int appLabelId = -1;
    /**
     * Sound type (1, 2 or 3) waiting on a permission, or -1 when nothing is pending; it is set and
     * cleared together with pendingItemIndex.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the item waiting to become a sound, or -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not read; the permission itself is re-checked, and if it now holds setAsSound
     * resumes, which may in turn ask for the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setAsSound(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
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
     * Dispatches the transport controls and indicators by view id. Play, pause and stop go to the
     * service by intent, while previous and next move only the screen's cursor when the service
     * holds another list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this screen's playlist before play so the TRACK_INDEX refers to
                // it; with no playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // If the service holds this list it moves the track itself; otherwise only the
            // screen's cursor moves and the rows redraw.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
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
     * Menu items carry the playlist position as item id and the action as group id, the way
     * onCreateItemContextMenu adds them. A group that declines breaks out to the final return
     * true, while an unknown group or an item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // Track info parks the item in pendingItem and shows progress dialog 3, whose
            // onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Sound groups 1, 2 and 3 need WRITE_SETTINGS first; without it the request is parked
            // and the settings screen is offered.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // describeTrack returns an empty string when the item has neither
                            // title nor uri; the app name then fills the share text.
                            String track = describeTrack(item1);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to,
                                        ThemeColors.nameFor(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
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

            // Plays through the cache: a PendingIntent that starts AudioService on this track is
            // built and handed to the cache download as its AUTOPLAY_INTENT. The play intent also
            // carries a PendingIntent that reloads the JSON playlist. Each PendingIntent gets its
            // own request id from IdGenerator, so neither replaces another. Live streams and
            // non-cacheable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242296_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio242296_PlaylistManager.createLoadIntent(this,
                                "Radio242296_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the call goes straight to it; otherwise the
                        // same request is sent as a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Downloads without playing, with the same eligibility rules as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent dlIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the group breaks out to return
            // true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the item, as a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (groups 16 and 17) act only when the service holds this list and
            // position is its current track.
            case 16:
                if (audioService == null || playlist == null) {
                } else {
                    boolean isLoaded = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService == null || playlist == null) {
                } else {
                    boolean isLoaded = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            // Resets the item's cache progress to 0, first stopping playback when it is the
            // service's current track of this list. The rows redraw only when something was reset
            // and an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean purged = false;
                    boolean isLoaded = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        purged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            purged = true;
                        }
                    }

                    if (purged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the item's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Set by onServiceConnected and cleared in onDestroy; every use checks it for null because
     * binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * True while the player connection is live.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already issued, so onStart does not bind twice and onStop unbinds even before
     * the connection callback has arrived.
     */
    private boolean serviceStartRequested = false;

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
     * On connect it refreshes the controls, then reconciles playlists: a service with no or an
     * empty list gets this screen's list, while a matching one replaces the screen's instance. A
     * pending auto-play request is served last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylist()) {
                // Reconnecting to a service paused on this list stops the time label blinking, as
                // the Paused broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(existingPlaylist)) {
                        // Adopting the service's instance means screen and service share one
                        // object, so cursor moves on either side are seen by both.
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                // As in updateList, the requested track plays only when the service is stopped, or
                // paused on a different list. Whichever of the two runs first clears the request,
                // so it is acted on at most once.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection state, kept like the player's: cacheBindRequested guards against a
     * second bind in onStart and lets onStop unbind before the connection arrives.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheHelper pendingCacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Once connected it passes the service two cache file names and starts a CacheSyncTask to
     * reconcile cache entries with this playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242296_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio242296.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Runs off the main thread, walking the playlist and bringing each tracked cache entry in line
     * with the files on disk and with the player's state, then redraws the rows on the main thread
     * if anything changed. It reads the activity's fields through the activity reference set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242296 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needRefresh = false;
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            // Without a cache service nothing is checked and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isCurrentPlaylist = playlist
                            .matches(service.getPlaylist());
                    // Off this list currentItem is AudioItem.empty(); every use of isCurrentItem
                    // below is paired with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? service.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked available stays so only if caching is enabled,
                                // its path is non-empty and the file exists; otherwise it is
                                // marked unavailable.
                                if (cacheItem.available) {
                                    boolean isAvailable = cacheEnabled
                                            && (activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService
                                            .getCachedPath(cacheItem.path)).exists());
                                    if (!isAvailable) {
                                        needRefresh = true;
                                        activity.audioCacheService.setAvailable(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = cacheEnabled
                                            && (activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService
                                            .getCachedPath(cacheItem.path)).exists());
                                    if (isAvailable) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading if the
                                // item is cacheable and not a live stream.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isCacheable() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry left in PLAYING or STREAMING that is not the
                                    // service's current track of this list is marked STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track's entry then takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only file availability is reconciled; the
                    // continue statements skip entries that need no change, so they do not ask for
                    // a redraw.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean isAvailable;
                                if (cacheItem.available) {
                                    isAvailable = cacheEnabled
                                            && (activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService
                                            .getCachedPath(cacheItem.path)).exists());
                                    if (isAvailable) {
                                        continue;
                                    }
                                    // No longer available
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    isAvailable = cacheEnabled
                                            && (activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService
                                            .getCachedPath(cacheItem.path)).exists());
                                    if (isAvailable) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // A cancelled task, as onStop leaves it, skips the redraw.
            if (!isCancelled()) {
                if (needRefresh && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Wraps the runnable that toggles the time label's visibility; it is started on Preparing,
     * Playing and Stopped broadcasts and stopped on Paused, on reconnecting to a paused service
     * and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True when the resource arrays need expansion through the playlist manager; it then governs
     * saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that is not from a notification; asks for the first track to be played
     * once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when none was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Null until the Stopped broadcast looks it up, and cleared again in onStop; the position code
     * updates it only when it is set.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared by playTrack and onStop; a null value makes updatePlaybackUi fetch the now-playing
     * title again.
     */
    private TextView trackTitleView;

    /**
     * Handles the player's local broadcasts, ignoring all of them unless the service's playlist
     * matches this screen's, so playback of another list leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button, starts the blink and resets the position
                    // to 0:00, with the title taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // Stopped resets the position and shows play; the title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The rows redraw after every state change so the list reflects the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in SEEK_POSITION, read as 0 when absent.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; while the service is stopped and the title
                // holds anything else, the title is blanked instead of taking the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with their message; a null message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list is adopted with
     * repeat OFF and the current shuffle mode, synced with the service and bound to the list.
     * NOT_LOADED falls back to expansion, and a finished expansion or an ERROR_EXPANDING status
     * ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service takes the new list when it
                // holds none or one matching the old list.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio242296_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    // Only the loaded branch saves here; the expand intent already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Reloading while the service is paused on this list stops the blink, as on
                    // reconnect.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio242296_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnim();
            } else if ("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus
                        = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the screen's playlist, persists it under REPEAT_MODE in
     * the player preferences, and toasts the message only when one is given; menu callers pass
     * null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the mode on both the screen's playlist and the service's, which can be the same object
     * after onServiceConnected adopts a matching list, then persists it under PLAYLIST_MODE;
     * unlike repeat, no service setter is called.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Builds a row's long-press menu with the position as every item's id and the action as its
     * group, matching onContextItemSelected. An invalid position gets no entries. With the flags'
     * initial values only share is enabled, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A negative position is ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item whose info is being fetched; it is parcelled into the saved state, and cleared when a
     * fetch ends or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Saved and restored under the LastBad7Html key; isNewUrl compares against it.
     */
    volatile String lastBadUrl;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starting colors until applyToolbarTheme replaces them.
     */
    private int themeColor = -536870913;
    private int highlightColor = -536870913;
    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Static helper shared by every instance; isParentReachable asks it with the material style
     * name.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Context menu switches; with these initial values the ringtone, notification and alarm
     * entries are not added and their groups are declined.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Keeps the toolbar share action; when false onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Keeps the refresh action in the menu; set when the playlist needs expansion, and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh animation requested before the menu item existed; saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;

    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons, sets up the
     * list and restores saved dialog and title state. It then obtains the playlist: unless the
     * manager is already busy, a list needing expansion is loaded from its JSON file and any other
     * is built straight from the resource arrays and bound at once. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242296_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        // Set when the track-info dialog was showing or its fetch was pending at save time; used
        // below to pick the load age limit.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start, neither a recreation nor a launch from the notification, auto-plays
        // the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Radio242296_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the types and files arrays whenever the manager is idle.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242296_track_types, R.array.Radio242296_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit of 86400000 ms, that is 24 hours, normally, but 0 while the track-info
                // dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = "Radio242296/radio_playlist_848985_666623_242296";
                expander = expander.withResources(this, R.array.Radio242296_track_files,
                        R.array.Radio242296_track_titles, R.array.Radio242296_track_descriptions,
                        R.array.Radio242296_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerName = getClass().getName();

                // Built synchronously, so the list appears without waiting for a manager
                // broadcast.
                playlist = expander.build();
                updateList();
            }
        } else {
            // The manager is already loading or expanding and its broadcast will deliver the
            // playlist, so only the menu flags and the animation are restored here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242296_track_types, R.array.Radio242296_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio242296_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads load into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadInto(this, ll);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the color from the toolbar theme; onToolbarSwatchReady
        // applies the swatch's text color later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back under the same keys; the
     * track-info scroll offset is read live from the dialog's scroller while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Releases what onStart acquired: unbinds both services, even if their connections have not
     * arrived, unregisters the three receivers and cancels the cache task. An expandable playlist
     * is saved first unless the manager is already saving or expanding. View references are
     * dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio242296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnim();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service with a START intent and the cache service, each at most once thanks
     * to the requested flags, and registers the three local receivers before refreshing the
     * controls. updatePlaybackUi returns early while no service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    private PlayerType playerMode = PlayerType.STREAM;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types setAsSound passed; a grant sets that sound from
     * pendingItemIndex. Every outcome, including denial and other codes, clears the pending
     * request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning to an expandable playlist acts on the manager's last status: EXPANDED runs the
     * expansion again, SAVED reloads the file with the 86400000 ms age limit, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242296_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color always goes to
     * applyToolbarTheme, where -1 again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private View trackInfoView;

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the inflated
     * view, hiding a section's heading, line and text when its value is empty. For dialog 3 it
     * starts a background fetch for pendingItem: metadata for live streams, asset details for
     * bundled files and stream details for other uris.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View label, line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    text.setText(title);
                }

                label = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; the
                        // offset comes from saved state, or is 0 after a fresh fetch.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadUrl skips the fetch and shows empty info at once.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask2 metadataTask = new MetadataTask2(new Radio242296$15(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio242296$16 callback = new Radio242296$16(this, item);
                    // Bundled assets are read through an AssetFileDescriptor; any other uri is
                    // fetched as a stream.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Assets sit under the playlist folder: folder a and uri b.mp3 open
                            // a/b.mp3, while a null or empty folder opens b.mp3 directly.
                            String uri = item.uri, folder = playlist != null ? playlist.folder : null;
                            String path = folder == null || "".equals(folder) ? uri : folder
                                    + "/" + uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio242296$17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item no fetch starts and a runnable is posted to the handler
                // instead.
                handler.post(new Radio242296$18(this));
            }
        }
    }

    /**
     * True while dialog 2 is up; its OK button and cancel clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Saved scroll offset of the info dialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog's sections, filled by showTrackInfo and saved across recreation;
     * an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle; compared with the no_track text when the player stops.
     */
    private String statusText;

    /**
     * Called when a fetch ends. The work is posted to the handler so dialog changes run on the
     * main thread, and the progress dialog is removed before the info dialog is shown. With
     * description "D", the title becomes the item title, two line separators, then D. Artist,
     * album and year are always cleared. info is compared by reference with StreamInfo.empty().
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != StreamInfo.empty()) {
                        final String LS = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + LS + LS + info.getSongTitle() : item.title;

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String shoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + LS
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + LS
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + LS
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + LS
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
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

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Repeat choices need a playlist and otherwise fall through to the base class; shuffle,
     * current track, refresh, stop and share are always handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle clicks on our activity's menu items
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                } else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                } else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                } else handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll row and player state, then asks the manager to rebuild the
            // list from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Prefers what the service is playing: its now-playing text, unless it is the no_track
            // text, wrapped in listening_to, plus the item's uri when shareable. For example text
            // X and uri u give listening_to with X, a space and u. Without a service track it
            // describes the playlist's current item, and an empty result falls back to the app
            // name.
            case R.id.share:
                AudioItem audioItem = null;
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = describeTrack(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to,
                            ThemeColors.nameFor(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Pins the share action to the toolbar; the refresh item stays only when needRefreshAction is
     * set, and a refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnim();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, ll);
    }

    /**
     * Builds dialog 2, whose view is kept in trackInfoView for onPrepareDialog to fill, and the
     * indeterminate progress dialog 3. Cancelling dialog 3 cancels the running fetch and removes
     * the dialog, so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder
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
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any info fetch still running, drops the service reference and stops the blink before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The list this screen shows; replaced by load and expand broadcasts, and by
     * onServiceConnected when the service already holds a matching list.
     */
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
}
