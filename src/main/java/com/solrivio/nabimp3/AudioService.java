/*
 * Playback follows one path: an action intent or a bound caller picks a track on the shared
 * Playlist, playCurrent resets the MediaPlayer and prepares it asynchronously, onPrepared seeks
 * and starts, and onCompletion asks the playlist for the next track or stops. The state is kept
 * both here and in playlist.playerState, which setState keeps together, and every change is also
 * broadcast. stop() records a resume point that the next playCurrent of the same item uses while
 * autoResume is on. Until setPlaylist is called, PLAY, PREVIOUS and NEXT do nothing.
 */
package com.solrivio.nabimp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the items of a Playlist through one MediaPlayer. It is started with the action intents
 * below and bound through LocalBinder. Every change of state, track, title and position is
 * broadcast, so a screen can follow the service while it outlives the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the asynchronous load between playCurrent and onPrepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.restubunda.zikir.munajat.dan.doa.audio.action.";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = ACTION + "PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = ACTION + "PLAY_IF_PAUSED";
    private static final String BROADCAST = "com.restubunda.zikir.munajat.dan.doa.broadcast.";
    private static final String EXTRA = "com.restubunda.zikir.munajat.dan.doa.extra.";

    /**
     * Where the next track starts, in milliseconds.
     */
    public int startPosition;
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only between onPrepared and the next reset; it guards position, duration, seeking and
     * the recording of resume points.
     */
    private boolean prepared;
    /**
     * The millisecond offset that onPrepared seeks to; a value of 0 or less starts at the
     * beginning.
     */
    private int preparedStart;
    /**
     * With autoResume, a track stopped part-way starts again where it was stopped (its resume
     * point) instead of at startPosition. Callers that choose the position clear it.
     */
    private boolean autoResume = true;
    private AudioItem resumeItem;
    /**
     * Milliseconds at which resumeItem was stopped; it has meaning only while resumeItem is
     * non-null.
     */
    private int resumePosition;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources; the service must not use the player after this.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START only creates the service; the other actions work on the current playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond returning.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the intent has no index; play() treats that as resume, or start at the first
            // track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist decides whether there is a previous track; false leaves playback as it
            // is.
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL here versus AUTOMATIC in onCompletion lets the playlist tell a requested skip
            // from a finished track.
            if (playlist != null && playlist.moveToNext(Playlist.MoveType.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // The interstitial resumes this item when it closes; nothing is recorded if nothing
            // plays.
            InterstitialHelperBase.pendingAudioItem = (state == State.Playing) ? currentItem : null;
            pause();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Resumes only the same track that was paused; if playback has stopped or another
            // track was chosen meanwhile, the request is ignored.
            if (state == State.Paused && AudioItem.same(item, currentItem)) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused track resumes when index names it or none is given. Otherwise the track at index
     * plays from the start, or the first track when no valid index is given (play pressed before
     * any row was chosen).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Paused on item 3: play(-1) or play(3) resumes, while play(4) moves to item 4 and
        // prepares it afresh.
        if (state == State.Paused && (index == -1 || AudioItem.same(playlist.getItem(index), currentItem))) {
            resume();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Index 0 is checked too, so an empty playlist plays nothing.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /**
     * Prepares the playlist's current item asynchronously; onPrepared starts it. An asset is
     * opened under the playlist's folder, any other item by its uri.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // A part-way stop records resumeItem, and that item restarts there once, because
        // resumeItem is cleared right after. Stopped at 42000 ms, the same item seeks to 42000;
        // any other item starts at startPosition.
        preparedStart = (autoResume && AudioItem.same(item, resumeItem)) ? resumePosition : startPosition;
        resumeItem = null;
        currentItem = item;
        // Falls back on the uri when the title is empty, so the now-playing text and error message
        // always name something.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        // reset returns the player to its idle state, which setDataSource requires; prepared is
        // cleared to match.
        player.reset();
        prepared = false;
        try {
            if (item.isAsset()) {
                String fileName = item.uri;
                // With folder "album" and uri "01.mp3" the asset opened is "album/01.mp3"; an
                // empty folder uses the uri alone.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, which may do so once
                // setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // IOException for a missing asset, IllegalArgumentException for an unusable uri
            fail();
            return;
        }
        // These broadcasts go out only after preparation has begun; a failed setup broadcasts
        // ERROR instead.
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks before starting, so playback begins at the chosen point.
        if (preparedStart > 0) {
            mp.seekTo(preparedStart);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * The playlist's modes choose what follows: moveToNext repeats the track, goes on in play
     * order (sequential or shuffled), wraps, or ends, by the repeat and continue modes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.MoveType.AUTOMATIC)) {
            playCurrent();
        } else {
            // A finished track leaves no resume point
            prepared = false;
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // Unlike stop, fail records no resume point and leaves the service running.
        player.reset();
        prepared = false;
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, nowPlayingText)));
    }

    private void pause() {
        // Outside Playing this does nothing, so a PAUSE that arrives while Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        // Only a prepared player has a position worth keeping; stopping while Preparing records
        // none.
        if (prepared) {
            resumeItem = currentItem;
            resumePosition = player.getCurrentPosition();
        }
        player.reset();
        prepared = false;
        setState(State.Stopped);
        // Ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored on the playlist, so code holding the Playlist can read the state without the
        // service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void seekTo(int millis) {
        // Ignored before onPrepared; the broadcast carries the requested position, not one read
        // back from the player.
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without stopping or reloading the track that is playing.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, or -1 before the track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 before the track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while the track's data is loaded before it can play.
     */
    public boolean isBuffering() {
        return state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
