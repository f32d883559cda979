/*
 * Runs the same checks against each station screen, one run per name in the parameter list. Before
 * each test a ScreenHost opens the screen from the launcher by its title, waits until the playlist
 * shows at least three rows with every playlist row expanded, and lets the app go quiet; after
 * each test the host is stopped. The tests drive the screen by clicks, menu items and context
 * items, and read the outcome from the host's AudioService, the list's PlaylistAdapter, and the
 * dialogs, toasts and started activities Robolectric records.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/** The jobs of each station screen, opened from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /**
     * The name pattern labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each name is both a class in this package and the prefix of the screen's resources, such
        // as name + "_activity_title".
        for (String name : new String[] {"Radio242288", "Radio242289", "Radio242290", "Radio242291", "Radio242292", "Radio242293", "Radio242294", "Radio242295", "Radio242296", "Radio242297", "Radio242298", "Radio242299", "Radio242300", "Radio242302", "Radio242303", "Radio242304", "Radio242305", "Radio242306", "Radio242308", "Radio242309", "Radio242310", "Radio242311", "Radio242312", "Radio242313", "Radio242314", "Radio242315", "Radio242316", "Radio242317", "Radio242318", "Radio242319", "Radio242320", "Radio242321", "Radio242322", "Radio242323"}) {
            screens.add(new Object[] {name});
        }
        return screens;
    }

    private final String name;
    private ScreenHost host;
    private Activity screen;
    private RecyclerView list;
    private String title;

    public StationScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        this.host = new ScreenHost();
        // getIdentifier gives 0 when no such string exists, and getString then throws, so a screen
        // without a title fails here.
        int titleId = this.host.app.getResources().getIdentifier(this.name + "_activity_title", "string", this.host.app.getPackageName());
        this.title = this.host.app.getString(titleId);
        // Class.forName fails for an unknown name and asSubclass for a class that is not an
        // Activity, both before anything is opened.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + this.name).asSubclass(Activity.class);
        this.screen = this.host.open(type, this.title).get();
        this.list = (RecyclerView) this.screen.findViewById(R.id.recycler);
        this.host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least three rows because the tests use rows 0 to 2; a row of type PLAYLIST
                // has not been expanded yet.
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= 3 && !hasUnexpandedRows();
            }
        });
        // A loaded playlist may still be followed by its re-expansion: the test starts once it is in.
        this.host.settle();
    }

    @After
    public void stop() {
        // The host stays null if its constructor threw in the setup, and then there is nothing to
        // stop.
        if (this.host != null) {
            this.host.stop();
        }
    }

    private String[] array(String suffix) {
        // For example "Radio242288" with "_track_titles" looks up the array
        // Radio242288_track_titles.
        int id = this.host.app.getResources().getIdentifier(this.name + suffix, "array", this.host.app.getPackageName());
        return this.host.app.getResources().getStringArray(id);
    }

    private boolean hasUnexpandedRows() {
        PlaylistAdapter adapter = (PlaylistAdapter) this.list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private AudioItem row(int position) {
        return ((PlaylistAdapter) this.list.getAdapter()).getItem(position);
    }

    private void click(int viewId) throws Exception {
        this.screen.findViewById(viewId).performClick();
        // Clicks on the controls start services; running them at once delivers those intents to
        // the player before the test waits.
        this.host.runStartedServices();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        this.host.await(condition);
    }

    private Callable<Boolean> playing(final int position) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Evaluated anew at each poll of await, so it holds only once the player is
                // playing and its current item matches that row's item.
                return host.audio.isPlaying() && AudioItem.areSame(host.audio.getCurrentItem(), row(position));
            }
        };
    }

    private String text(int viewId) {
        return ((TextView) this.screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsThePlaylist() {
        String[] titles = this.array("_track_titles");
        assertEquals(titles[0], this.row(0).title);
        // Measured with spec 0 (unspecified) and laid out at 1000 by 2000 pixels, the list binds
        // holders for its first rows; without this findViewHolderForAdapterPosition returns null.
        this.list.measure(0, 0);
        this.list.layout(0, 0, 1000, 2000);
        View first = this.list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(titles[0], ((TextView) first.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitle() throws Exception {
        this.list.measure(0, 0);
        this.list.layout(0, 0, 1000, 2000);
        this.list.findViewHolderForAdapterPosition(1).itemView.performClick();
        this.await(this.playing(1));
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.track_title).contains(row(1).title);
            }
        });
    }

    @Test
    public void openingTheScreenAgainLeavesItsTrackPlaying() throws Exception {
        this.list.measure(0, 0);
        this.list.layout(0, 0, 1000, 2000);
        this.list.findViewHolderForAdapterPosition(1).itemView.performClick();
        this.await(this.playing(1));

        // Opening again pauses and stops the current screen and creates a new one from the
        // launcher; the player must still be playing row 1 after the app settles.
        this.host.open(this.screen.getClass(), this.title);
        this.host.settle();

        assertTrue(this.playing(1).call());
    }

    @Test
    public void controlsPlayPauseStopAndStep() throws Exception {
        this.click(R.id.play);
        this.await(this.playing(0));
        this.click(R.id.pause);
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.audio.isPaused();
            }
        });
        this.click(R.id.play);
        this.await(this.playing(0));
        this.click(R.id.next);
        this.await(this.playing(1));
        this.click(R.id.prev);
        this.await(this.playing(0));
        this.click(R.id.stop);
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stopping must also reset the shown elapsed time to "0:00".
                return host.audio.isStopped() && "0:00".equals(text(R.id.time_current));
            }
        });
    }

    @Test
    public void menuSetsShuffleAndRepeat() throws Exception {
        // Both modes are chosen before play, so the player has them when playback starts.
        shadowOf(this.screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(this.screen).clickMenuItem(R.id.repeat_mode_all);
        this.click(R.id.play);
        this.await(this.playing(0));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.host.audio.getPlaylist().repeatMode);
        shadowOf(this.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        boolean expandable = Arrays.asList(this.array("_track_types")).contains("playlist");
        shadowOf(this.screen).clickMenuItem(R.id.refresh);
        // Counted right after refresh; the wait below ends once the list is back at this count
        // with no playlist rows left.
        final int rows = this.list.getAdapter().getItemCount();
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows && !hasUnexpandedRows();
            }
        });
        // Expanded rows outnumber the files: e.g. three files, one a playlist that becomes two
        // entries, end as four rows, more than three.
        assertEquals(expandable, rows > this.array("_track_files").length);
    }

    private void trackInfo(int position) throws Exception {
        // The item carries the row's position as its id and group 6; the helper then waits for the
        // alert dialog the screen must show.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        this.screen.onContextItemSelected(item);
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        this.trackInfo(0);
        TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString().contains(this.screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoShowsTheFilesTags() throws Exception {
        String url = this.row(2).uri;
        // The retriever shadow answers by data source, so keying the tag on row 2's uri gives that
        // row's lookup the artist "Nobody".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        this.trackInfo(2);
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Nobody", artist.getText().toString());
    }

    @Test
    public void aFailedFileLookupStillShowsTheTrack() throws Exception {
        String url = this.row(2).uri;
        // Here the lookup for row 2's uri throws instead; the dialog must still show the row's
        // title, with an empty artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        this.trackInfo(2);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertTrue(title.getText().toString().contains(this.row(2).title));
        assertEquals("", artist.getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 4 on row 0 must start an ACTION_SEND whose text contains that row's title.
        item.setGroupId(4);
        this.screen.onContextItemSelected(item);
        Intent sent = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(this.row(0).title));
    }

    @Test
    public void upReturnsToTheLauncher() {
        shadowOf(this.screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(this.screen).getNextStartedActivity();
        // The up item must start the launcher and finish the screen.
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(this.screen.isFinishing());
    }
}
