/*
 * Drives Audio188944 the way a user would, tapping rows, buttons and menu items, with a real
 * AudioService behind it and a ShadowMediaPlayer that gives every source a length of LENGTH. Each
 * step is followed by pass, which lets the ServiceHost deliver started intents and advances the
 * main looper clock. Timed work, such as the once-a-second seek bar tick and the blinking time
 * while paused, therefore happens only when a test lets time pass. Checks read the views, the
 * service's own state, and the STATE_CHANGED broadcasts that the shadowed application keeps.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's playback as a user drives it, with AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /** Every track lasts a minute in the shadowed MediaPlayer. */
    private static final int LENGTH = 60000;
    private Application app;
    private ServiceHost host;
    private AudioService audio;
    private ActivityController<Audio188944> controller;
    private Audio188944 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is set before any player is made, so every source the service opens reports a
        // length of one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        host = new ServiceHost(app);
        // Kept so tests can check the service's state next to what the screen shows.
        audio = host.bindable(AudioService.class);
    }

    /** Opens the screen and waits for its playlist. */
    private void open() {
        controller = Robolectric.buildActivity(Audio188944.class).setup();
        activity = controller.get();
        awaitList();
    }

    /** Waits for the playlist manager's answer and the next frame that lays the rows out. */
    private void awaitList() {
        // The adapter exists only after the playlist manager answers, so the wait is for a
        // non-empty one, with up to 20000 ms allowed.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0, 20000);
        pass(20);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** Lets millis pass: started intents reach their services and the main looper runs. */
    private void pass(long millis) {
        // The condition holds at once, so each runUntil only lets pending work run. It runs before
        // and after the idle so the service's replies to the screen are handled too.
        host.runUntil(() -> true, 1000);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.runUntil(() -> true, 1000);
    }

    private void tapRow(int index) {
        // Scrolling first gives the row a view holder, because findViewHolderForAdapterPosition
        // returns null for a row that has not been laid out.
        list().scrollToPosition(index);
        pass(20);
        list().findViewHolderForAdapterPosition(index).itemView.performClick();
        // Returns only once the service reports playing, so views and states checked afterwards
        // reflect a started track.
        host.runUntil(audio::isPlaying, 10000);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        pass(0);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pass(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The shadow keeps broadcasts in send order, so one tap yields Preparing then Playing.
            if (intent.getAction().endsWith("broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.STATE"));
            }
        }
        return states;
    }

    /** The options menu that the toolbar, as the screen's action bar, holds. */
    private Menu optionsMenu() {
        pass(0);
        // The menu is read from the toolbar that serves as the action bar. pass(0) first lets any
        // menu rebuild the screen has posted run.
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String shared() {
        // Sharing starts an ACTION_SEND activity, and its text is the description the screen
        // composed.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysTrackAndControlsFollow() {
        open();
        tapRow(1);
        // The service plays the very Playlist object the list shows.
        assertSame(((AudioListAdapter) list().getAdapter()).playlist, audio.getPlaylist());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone C5", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        pass(3000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        // The bar ticks once a second from the service's position
        int progress = seekBar.getProgress();
        // After 3000 ms the bar has ticked at least to 2000 and never past the service's position,
        // so a progress of 2000 reads as 0:02.
        assertTrue(progress >= 2000 && progress <= audio.getPosition());
        // The 0:0 prefix only holds while progress is under ten seconds.
        assertEquals("0:0" + progress / 1000, text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        controller = Robolectric.buildActivity(Audio188944.class).setup();
        activity = controller.get();
        // The playlist has not arrived yet
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        awaitList();

        tapRow(0);
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        pass(500);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // the next 500 ms.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        pass(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Tone A4", audio.getCurrentItem().title);
        tap(R.id.next);
        assertEquals("Tone C5", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        tap(R.id.prev);
        assertEquals("Tone A4", audio.getCurrentItem().title);
        // Another row tapped while paused plays that row
        tap(R.id.pause);
        tapRow(2);
        assertEquals("Tone E5", audio.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged the bar to 30000, so the service is seeked to
        // that point and the time reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pass(0);
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Stopping from the menu brings back the play button and empties the title.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAndFollowed() {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        String[] toasts = {app.getString(R.string.repeating_current_song),
                app.getString(R.string.repeating_all_songs), app.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Each tap steps the repeat mode through ONE_TRACK, ALL_TRACKS and OFF, showing a matching
        // toast each time.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        // Single repeat is chosen before the restart, so the reopened menu shows whether the
        // choice was kept.
        menu(R.id.repeat_mode_single);

        // A restart keeps the choice, and the service repeats the track
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        tapRow(2);
        pass(LENGTH);
        assertEquals("Tone E5", audio.getCurrentItem().title);
        // Four STATE_CHANGED broadcasts are twice what one start gives, so after a full LENGTH the
        // same track began again.
        assertEquals(4, states().size());

        menu(R.id.repeat_mode_all);
        int last = list().getAdapter().getItemCount() - 1;
        tapRow(last);
        pass(LENGTH);
        assertTrue(audio.isPlaying());
        // With all-track repeat, the end of the last row wraps round to index 0 and playback goes
        // on.
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareDescribesTrack() {
        open();
        // Before any track has played, there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Tone C5", shared());

        AudioItem track = audio.getPlaylist().getItem(2);
        track.album = "Live";
        track.year = "2020";
        // Item id 2 in group 4 is the context action that shares row 2, which the E5 text below
        // confirms.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        // Album and year follow the title in brackets when set; an artist alone gives (Band).
        assertEquals("Listening to Tone E5 (Live, 2020)", shared());

        // Once stopped, the playlist's current track is described
        menu(R.id.stop);
        // After a stop, sharing describes the playlist's current track. That is still C5, because
        // the context share did not change it.
        audio.getPlaylist().getItem(1).artist = "Band";
        menu(R.id.share);
        assertEquals("Listening to Tone C5 (Band)", shared());
    }

    @Test
    public void recreatedScreenRestoresStatusAndFindsPlayingService() {
        open();
        tapRow(1);
        pass(2000);

        controller.recreate();
        activity = controller.get();
        // From the saved state, before the service is bound again
        assertEquals("Tone C5", text(R.id.track_title));
        awaitList();
        pass(1000);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        // About 2000 ms of play before the recreate and 1000 ms after it add up to the 0:03 shown.
        assertEquals("0:03", text(R.id.time_current));

        // The screen turns while the playlist manager is expanding: the spinner comes back
        host.runUntil(() -> Audio188944_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED, 20000);
        // The manager keeps its status in these preferences under the STATUS key.
        app.getSharedPreferences("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.recreate();
        activity = controller.get();
        // The spinner is the refresh item's action view.
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());
    }
}
