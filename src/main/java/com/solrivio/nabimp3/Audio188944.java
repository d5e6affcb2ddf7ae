/*
 * Plays a list of audio tracks through a bound AudioService and shows them in a RecyclerView with
 * a seek bar and transport buttons. The Playlist is built in one of two ways: onCreate builds it
 * straight from resource arrays when it is not expandable, or a playlist manager service loads a
 * saved copy or expands a fresh one and reports back through PlaylistManagerReceiver broadcasts.
 * Service state reaches the screen through AudioServiceReceiver broadcasts and a one-second
 * progress ticker, and a paused track makes the current-time label blink. Shuffle and repeat modes
 * are kept in shared preferences and reapplied to every playlist that arrives. Row context menus
 * set ringtones after a settings-then-storage permission flow, share tracks, fetch track info into
 * dialogs and manage cached downloads.
 */
package com.solrivio.nabimp3;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Handles transport button clicks, plus the adapter's row-selection and context-menu callbacks,
 * which is why refreshPlaylistView passes this activity to the adapter three times. Two playlists
 * can exist at once: the activity's own and the one the service is playing. Most controls first
 * call isCurrentPlaylistActive to decide whether to act through the service or only on the local
 * playlist.
 */
public class Audio188944 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemSelectListener, AudioListAdapter.ContextMenuListener {
    /**
     * Storage permission request codes, one per ringtone kind. requestStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager types, and they wait in
     * pendingPermRequestCode while the user is away on the write-settings screen.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the storage permission step for the pending request.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Ids of the managed dialogs passed to showDialog. onCreateDialog builds each one, and
     * onPrepareDialog fills it or starts a lookup every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys under which onSaveInstanceState stores the track-info texts, the scroll offset
     * and the UI flags that onCreate reads back after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the named shared preferences file. They hold the enum names of the repeat and
     * shuffle modes, which loadRepeatMode and loadShuffleMode turn back into constants with
     * valueOf.
     */
    private static final String AUDIO188944_REPEAT_MODE = "REPEAT_MODE";
    private static final String AUDIO188944_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's private preferences, written by savePlaybackState: the first visible
     * list row, the player state name and the current track index. Only the list row is read back,
     * by refreshPlaylistView.
     */
    private static final String AUDIO188944_LIST_INDEX = "listIndex";
    private static final String AUDIO188944_PLAYLIST_STATE = "playerState";
    private static final String AUDIO188944_CURRENT_TRACK = "currentTrack";
    /**
     * Playlist file name that the playlist manager reads on LOAD and writes on SAVE or after
     * expanding.
     */
    private static final String AUDIO188944_PLAYLIST_NAME = "Audio188944_playlist.json";
    private static final String AUDIO188944_SHARED_PREFS_NAME = "com.restubunda.zikir.munajat.dan.doa.AudioActivity";
    /**
     * Expander name set on every Playlist.Builder here, for both the expanded and the
     * resource-based playlist.
     */
    private static final String AUDIO188944_EXPANDER_NAME = "Audio188944/playlist_663769_574534_188944";
    /**
     * Cache file that cacheConnection makes the cache service use once it connects.
     */
    private static final String AUDIO188944_CACHE_NAME = "Audio188944_cache.dat";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Extra keys read by the audio service: the index of the track to start, and the player type,
     * which this activity always sends as 0.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.restubunda.zikir.munajat.dan.doa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE =
            "com.restubunda.zikir.munajat.dan.doa.extra.PLAYER_TYPE";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder. It is null until onServiceConnected and again after
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection. When it is null, the download and delete menu actions
     * start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset of its description.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is restored after recreation by a
     * posted scrollTo and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. fillTrackInfo always sets artist, album and year to
     * empty, so those rows stay hidden unless the values come back from a saved bundle.
     */
    String trackInfoTitle, trackInfoAlbum,
            trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the lookup. It is cleared when the info is
     * shown, when the lookup is cancelled or fails, and in onDestroy. It is saved as a Parcelable,
     * so a lookup can restart after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Lookup currently running for pendingTrack. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption allowed.
     */
    LookupTask lookupTask;
    /**
     * Stream URI whose status was last recorded. isNewStatusText compares against it, and it is
     * saved under the LAST_BAD7_HTML key. Declared volatile, so a write made on another thread is
     * seen here.
     */
    volatile String lastStatusHtml;
    /**
     * playlistExpandable chooses between the manager path and the resource path. pendingRefresh
     * asks for track 0 to start once both playlist and service exist. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, pendingRefresh, retainingInstance;
    /**
     * Set in onCreate. Several callbacks call getAdapter on it without a null check, so it must
     * exist before any service or broadcast callback arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It stays null until the menu is created, or when the menu
     * has no refresh action, and showProgressIndicator swaps its action view.
     */
    private MenuItem refreshItem;
    /**
     * progressPending records a progress request made before the menu existed, which
     * onCreateOptionsMenu replays. needRefreshAction decides whether the refresh item stays in the
     * menu.
     */
    private boolean progressPending, needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. OK or back clears it, and onCreate
     * checks it to decide whether a saved playlist copy may be loaded.
     */
    boolean showingTrackInfo;
    /**
     * Activity's playlist. After onServiceConnected or syncServicePlaylist it can be the very same
     * object the service plays.
     */
    private Playlist playlist;
    private AudioCacheStore loaderHandle;
    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and titleView so they are
     * found again, and playTrackAt nulls titleView so updateSeekBar fetches the now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Position of this class in the activity classes array, or -1 until onCreate finds it. The
     * share actions pass it to ActivityLabels for their fallback text.
     */
    int activityIndex;

    /**
     * Request code and list index kept across the permission dialogs and the settings screen; -1
     * in both means no request is pending. Each way out of the permission flow resets both.
     */
    private int pendingPermRequestCode, pendingPermRequestExtra;
    /**
     * Read from preferences in onStart; STREAM until then.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queuing.
     */
    private Toast toast;
    /**
     * accentColor tints the transport controls and times and marks an active indicator.
     * toolbarAccent tints an inactive shuffle or repeat indicator.
     */
    private int accentColor, toolbarAccent;
    /**
     * Binding has been requested (serviceBinding) or completed (serviceBound). onStart and
     * playTrackAt check these to avoid binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound, serviceBinding;
    /**
     * Switches for the context menu items and the share action. All of them start true in the
     * instance initializer.
     */
    private boolean ringtoneMenuEnabled, notificationMenuEnabled, alarmMenuEnabled,
            shareMenuEnabled, shareActionEnabled;
    private boolean blinkOn;
    /**
     * Created with the activity, so its posts run on the main thread; dialog changes requested
     * from lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int screenRotation;

    {
        // The instance initializer runs before onCreate. Here -1 marks the index and the pending
        // permission request as empty.
        activityIndex = -1; // Not known yet
        pendingPermRequestCode = -1;
        pendingPermRequestExtra = -1;
        // Default player type until onStart reads the stored preference.
        playerType = PlayerType.STREAM;
        toast = null;
        // Starting colors, used until applyThemeColors resolves them from the theme at the end of
        // onCreate.
        accentColor = 0xDFFFFFFF;
        toolbarAccent = 0xDFFFFFFF;
        serviceBound = serviceBinding = false;
        ringtoneMenuEnabled = notificationMenuEnabled = alarmMenuEnabled =
                shareMenuEnabled = shareActionEnabled = true;
        blinkOn = false;
        screenRotation = -1;
    }

    /**
     * Builds the share text for a track. It starts with the title, adds album, artist and year in
     * parentheses joined by comma-space, then the URI for web links, and wraps the result in the
     * listening_to string. For example, title "Song", no album, artist "X" and year "1999" give
     * "Song (X, 1999)". A null track formats an empty description.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            trackDescription = track.title;
            // With no title, the URI or an empty string is used, and the album, artist, year and
            // link parts are skipped.
            if (trackDescription == null || trackDescription.length() <= 0) {
                trackDescription = (track.uri != null && track
                        .uri.length() > 0) ? track.uri : "";
            } else {
                String album = track.album, artist = track.artist, year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0),
                        hasArtist = (artist != null && artist.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one part exists, and separators go
                // only between parts that are present, so no leading comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                // Web links get their URI after a space. This happens only on the titled branch.
                if (track.isWebLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            }
        }
        // The description is inserted into the localized template, so the result carries the
        // template text even when the description is empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second step of the ringtone flow, reached once settings may be written. The request code and
     * index are stored first so that the dialog callbacks and onRequestPermissionsResult can find
     * them. If the permission is already granted, the ringtone is set at once and the pending
     * state cleared. Otherwise a rationale dialog or the system prompt follows.
     */
    private void requestStoragePermission(int requestCode, final int index) {
        pendingPermRequestCode = requestCode;
        pendingPermRequestExtra = index;
        // Both the rationale branch and the direct request leave the pending fields set, and
        // onRequestPermissionsResult clears them when the answer comes.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel uses the same listener, so any id other than
                                // BUTTON_POSITIVE falls to default and drops the pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio188944.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequestCode);
                                        break;
                                    default:
                                        pendingPermRequestCode = -1;
                                        pendingPermRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequestCode = -1;
                                pendingPermRequestExtra = -1;
                            }
                        });
            } else {
                // No explanation necessary, request the permission
                ActivityCompat.requestPermissions(Audio188944.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the request code maps straight to a ringtone type. An
            // unknown code does nothing but still clears the pending fields.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_REQUEST_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Do nothing
                    break;
            }
            pendingPermRequestCode = -1;
            pendingPermRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved copy, no older than maxAgeInMillis. The answer
     * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.LOAD",
                null, this, Audio188944_PlaylistManager.class);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME",
                AUDIO188944_PLAYLIST_NAME);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from the track, enriched by stream metadata when there is any. The
     * metadata check compares with StreamMetadata.empty() by reference, so only that shared
     * instance counts as "no metadata".
     */
    private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {
        // Fill in title, using metadata to enhance what we can get from the AudioItem object
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator; two of them put a blank line between the track title
            // and the stream title.
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + metadata.getTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // Five lines of stream statistics: online or offline status from a nonzero status
            // value, current and unique listeners, peak listeners, maximum listeners, then
            // bitrate.
            trackInfoShoutcast = ((metadata.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // rows for fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Completion target for the lookups; it can run off the main thread, so the dialog work is
     * posted to the handler. The lookup fields are cleared at once. The posted runnable swaps the
     * progress dialog for the info dialog and scrolls it to the top.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        lookupTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog, not dismissDialog, drops the cached progress dialog, so the
                    // next showDialog builds it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusText(track.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id. The cancel
     * listener covers back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Show the message with a cancel button that uses the same listener
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // The negative button reuses the same listener, so callers handle cancellation in their
        // default branch.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button. Pause appears only when playing and the service
     * is playing this activity's playlist, so playback of another playlist leaves play visible
     * here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The buttons are looked up lazily in both branches, because this can run before or after
        // onStop drops other cached views.
        if (isPlaying && isCurrentPlaylistActive()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the cached file for this URI exists on disk.
     * CacheSyncTask uses it to find cache entries whose files were deleted.
     */
    private boolean isCachedFile(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getItemFilePath(fromUri)).exists();
    }

    /**
     * True for non-null text that differs from lastStatusHtml; a null lastStatusHtml makes any
     * non-null text new.
     */
    private boolean isNewStatusText(String statusHtml) {
        return (statusHtml != null && !statusHtml.equals(lastStatusHtml));
    }

    /**
     * Formats a position or duration in milliseconds for the time labels.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily with empty text, then
     * given the message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Set toast text and show it
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the ringtone flow, taken when settings may not be written. It stores the
     * request, and on OK opens the system write-settings screen for this package. onActivityResult
     * continues with the storage permission; cancel or back drops the request.
     */
    private void requestSettingsPermission(int requestCode, final int index) {
        pendingPermRequestCode = requestCode;
        pendingPermRequestExtra = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch system settings activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" +
                                        "com.restubunda.zikir.munajat.dan.doa"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingPermRequestCode = -1;
                                pendingPermRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequestCode = -1;
                        pendingPermRequestExtra = -1;
                    }
                });
    }

    // Copies the activity playlist into the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. At both call sites the playlist
        // field already points to newPlaylist, so "current" is the new playlist being compared
        // with the service's copy.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                Playlist current = playlist;
                boolean equal;
                // The same object counts as equal without field checks, and a null activity
                // playlist always counts as different. Otherwise all listed fields and the current
                // index must match.
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current != null) {
                    equal = ObjectUtils.equal(servicePlaylist.callingClass, current.callingClass)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.sourceName, current.sourceName)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.continueMode, current.continueMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                            && servicePlaylist.getCurrentIndex() == current.getCurrentIndex();
                } else {
                    equal = false;
                }
                // The playlists differ. If isSame says the service is playing a different playlist
                // altogether, the method returns and the service keeps its own. Otherwise the new
                // copy takes over the service's position.
                if (!equal) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused if it still points at the item being played.
                    // Otherwise the search below looks for that item in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem track = audioService.getCurrentItem();
                        // The search tries equals first, then a case-insensitive URI match. For
                        // example, if the playing item's URI "A.mp3" is at position 3 of the new
                        // list, the index becomes 3.
                        index = -1;
                        if (track != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (track.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Fallback for items that differ only in fields other than the URI, or
                            // in the URI's case.
                            if (index == -1) {
                                String uri = track.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search, or an index beyond the new size, is rejected, and
                    // the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's player state whenever the service had a
                // playlist, even when the contents were equal.
                newPlaylist.playerState = audioService.getState();
            }
            // The service also gets the playlist when it had none before; the start position is
            // reset to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks up the total-time label lazily and skips the update when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A swatch of -1 means none, so the accent becomes the foreground color for the toolbar
     * theme's background; any other swatch is used as the accent directly.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getBackgroundColor(this, toolbarStyleResId));
            }
        } else {
            accentColor = swatch;
        }
        // toolbarAccent falls back to accentColor when the theme has no toolbar style. Otherwise
        // it comes from the toolbar background and the accent.
        toolbarAccent = accentColor; // Default
        int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(
                    ThemeUtils.getBackgroundColor(this, toolbarStyleResId), accentColor);
        }
        // Transport buttons and time labels get the accent. The shuffle and repeat indicators get
        // toolbarAccent here, until updateModeIndicators tints them by mode.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a device
     * with telephony. It then hands the item, the playlist folder and the type to
     * SetRingtoneService, which does the work in the background. Each failed check shows a long
     * toast instead.
     */
    private void setRingtone(final int index, int type) {
        AudioItem item = null;

        // Storage must be fully mounted; read-only does not count.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                int position = index;
                item = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) :
                        null;
                if (item != null) {
                    // A live stream has no file to save, so it cannot become any kind of sound.
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on a device without
                        // phone service; only the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Initiate the asynchronous ringtone setting
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The folder is passed with the item, because asset items are stored
                        // relative to the playlist folder.
                        ringtoneIntent.putExtra(
                                "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                                "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's completion and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Looks up the current-time label lazily; it is also the view that the blinker toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the row at index. The activity playlist's index is set first, then the track is read
     * from the adapter's playlist. If a track exists and the service is known, the activity
     * playlist is handed to the service and a play intent is sent with the index. Nothing plays
     * without the service, though the index has still moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set before setPlaylist, so the service receives a playlist already
            // pointing at the chosen row.
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist here; its adapter may hold the same playlist object or
        // an older one.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ?
                (adapter.playlist != null ? adapter.playlist.getItem(index) : null) :
                null;
        if (track != null) {
            if (audioService != null) {
                // Load the audio list and start playback
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-resume is switched off, so playback begins at the chosen track rather than
                // a stored position.
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Nulling titleView makes updateSeekBar fetch the now-playing text again.
                titleView = null;
                // When not yet bound, binding is started and onServiceConnected updates the seek
                // bar later. When already bound, the seek bar is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    /**
     * Takes the service from the LocalBinder, then reconciles playlists. A non-empty service
     * playlist that isSame as ours replaces our object, so both share one instance. An empty or
     * missing one is given ours. A different one is left alone, and controls then act only
     * locally.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            /* We've bound to an exposed AudioService implementation,
            * cast the IBinder and get AudioService instance
            */
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // Set before the seek bar update, which needs the service to decide whether to enable
            // the bar.
            serviceBound = true;

            updateSeekBar();
            // Playback found paused at connect time starts the blinking label straight away.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Without a playlist yet, the reconciliation waits for PlaylistManagerReceiver, which
            // calls syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    // isSame matches the same logical playlist, not object identity; adopting the
                    // service's copy keeps its current index and state.
                    if (playlist.isSame(audioServicePlaylist)) {
                        // The playlists match; use the service's copy
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the RecyclerView adapter, if it exists
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // If the AudioService instance's playlist is new,
                    // load it with our playlist
                    audioService.setPlaylist(playlist);
                    // The service starts a newly given playlist from position 0 with auto-resume
                    // off.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A refresh requested before the service bound starts track 0 now, and the flag is
                // cleared.
                if (pendingRefresh) {
                    // Start playback of a refreshed track
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so playback
     * started elsewhere leaves this screen alone. It handles state changes, position updates,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.restubunda.zikir.munajat.dan.doa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                            "com.restubunda.zikir.munajat.dan.doa.extra.STATE");
                    // Enum.valueOf throws for a missing or unknown state name, so the broadcast
                    // must carry a valid State name.
                    AudioService.State state = AudioService.State.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button and a zeroed position before the
                        // duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            // Show the counter at full brightness
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopping resets the bar and blanks the title, unless the title already
                        // shows the no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            // Show the counter at full brightness
                            stopBlinking();
                            // The no-track text stays visible while stopped; any other title is
                            // cleared.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar sets the duration, position and a fresh progress tick once
                        // playing starts.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            // Show the counter at full brightness
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking; the ticker stops because it
                        // reschedules only while playing.
                        case Paused:
                            updatePlayButtons(false);
                            // Set up timeView blinking
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // If the RecyclerView is active, it may need to show a "playing"
                    // image
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows, so a "playing" marker can follow the
                    // current track.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.restubunda.zikir.munajat.dan.doa.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in milliseconds and updates both the bar and the
                    // label; it defaults to 0 when missing.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.restubunda.zikir.munajat.dan.doa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    }
                }
                else if ("com.restubunda.zikir.munajat.dan.doa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText = intent.getStringExtra(
                            "com.restubunda.zikir.munajat.dan.doa.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While stopped, other text is
                    // blanked, unless the current title is the no-track string. For example,
                    // stopped with title "Song" and new text "Song" gives "".
                    if (trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.State.Stopped) {
                            // Empty title text while stopped
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                trackText = "";
                            }
                        }
                    }
                    setTrackTitle(trackText);
                } else if ("com.restubunda.zikir.munajat.dan.doa.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.restubunda.zikir.munajat.dan.doa.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.restubunda.zikir.munajat.dan.doa.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reads the service position once a second. It reschedules only while the service is playing,
     * so pausing or stopping ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means no position is known; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs the next tick on the main thread one second
                    // later.
                    if (audioService.isPlaying()) {
                        // Schedule the next tick
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible and toggles blinkOn;
     * startBlinking and stopBlinking schedule and cancel it.
     */
    private DelayedRunner blinker = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The state is read before it is flipped, so the first run hides the label and the
                // next shows it.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Cancels the pending blink, marks the blinker stopped and forces the label visible.
     */
    private void stopBlinking() {
        // Without a label view, nothing changes, the running flag included.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops a second start from posting a duplicate callback.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Zeroes the bar and the current-time label; the total-time label keeps its value.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Uses the modes stored in preferences, not the playlist fields, so the indicators show the
     * user's last choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Localized name of a RingtoneManager type for toast messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return name;
    }

    /**
     * Builds an empty playlist with the current modes and registers it with the manager, then asks
     * the manager to fill it from the four resource arrays and save it to the playlist file. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast. The progress indicator stays on
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio188944_PlaylistManager.class);

        // The builder carries the expander name, the modes and the calling class into the playlist
        // that the manager fills.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.expanderName = AUDIO188944_EXPANDER_NAME;

        builder.continueMode = Playlist.ContinueMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // Records this activity's class name as the calling class.
        builder.callingClass = getClass().getName(); // Calling class

        // Registered before startService, so the manager finds the builder's settings when it
        // handles EXPAND.
        Audio188944_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set intent extras
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio188944_track_files);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio188944_track_titles);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio188944_track_descriptions);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio188944_track_types);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME",
                AUDIO188944_PLAYLIST_NAME);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showProgressIndicator();
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        // statusText feeds both onSaveInstanceState and the stopped-state checks in
        // AudioServiceReceiver.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It scrolls to the row saved by
     * savePlaybackState, then handles a pending refresh. pendingRefresh is cleared only when both
     * playlist and service exist; otherwise onServiceConnected handles it.
     */
    private void refreshPlaylistView() {
        // If the view has been created, then we can update it
        if (recyclerView != null) {
            // Create the AudioListAdapter class if necessary
            if (recyclerView.getAdapter() == null) {
                // The activity serves as context, selection listener and context-menu listener.
                AudioListAdapter adapter = new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Load the current position data
            int index = 0;
            // The first visible row saved by savePlaybackState, or 0 when none was saved.
            SharedPreferences sharedPrefs =
                    getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                index = sharedPrefs.getInt(AUDIO188944_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A refresh starts track 0 when the service is stopped, or when it is paused on
            // another playlist. Playback of this same playlist is not interrupted.
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSame(
                            audioService.getPlaylist());
                    // A paused service on this playlist is left paused.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        // Start playback of a refreshed track
                        playTrackAt(0);
                    }

                    // Cleared even when no playback started, so the refresh is tried only once.
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * The stored value defaults to the name of OFF, so once preferences exist the result is never
     * null. The playlist and service fallbacks apply only if getSharedPreferences returns null. An
     * unknown stored name throws from valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences(AUDIO188944_SHARED_PREFS_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            // The repeatMode enum name will be returned
            String modeString = sharedPrefs.getString(AUDIO188944_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // Turns the stored enum name back into a constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        // No preference was found; revert to reasonable default.
        if (repeatMode == null) {
            // Use repeat mode
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the stored default and the playlist, then
     * the service, as fallbacks.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences(AUDIO188944_SHARED_PREFS_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            // The playlistMode enum name will be returned
            String modeString = sharedPrefs.getString(AUDIO188944_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Turns the stored enum name back into a constant.
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        // No preference was found; revert to reasonable default.
        if (playlistMode == null) {
            // Use the existing playlist mode
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, plus the player state and current index when a playlist
     * exists. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the list position, 0 if no current view exists
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs =
                    getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    // Save the list position
                    editor.putInt(AUDIO188944_LIST_INDEX, listIndex);

                    // Save player state and current track
                    if (playlist != null) {
                        // Uses the state name, so it can be read back with valueOf.
                        editor.putString(
                                AUDIO188944_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(AUDIO188944_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }

                    // Write the preferences
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central test for whether the service is playing this activity's playlist; it uses isSame, so
     * an equal playlist in another object also counts.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Receives the playlist manager's results. Load and expand install the new playlist, restore
     * the stored modes, sync it with the service and refresh the list. A missing saved copy
     * triggers an expansion, and an expansion error hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved copy was found and loaded by the manager.
            if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service should be pointed at the new playlist afterwards
                boolean reloadService = true;
                // Reads as "no service, or the service has a playlist that is not ours". This runs
                // before the field is replaced, so it compares with the previous playlist; a
                // service with no playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    reloadService = false;
                }

                // Get current shuffle/repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Modes are read before the playlist is replaced, so the user's stored choices
                // override those saved in the file.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio188944_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist is taken from the manager's shared slot, not from the
                // broadcast.
                if (loadedPlaylist != null) {
                    // Current modes persist, restore after loading
                    playlist = loadedPlaylist;
                    // Overwrites the modes that came from the file with the stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the playlist to the service and carries over the current track where
                    // it can.
                    syncServicePlaylist(playlist);

                    // Construct the RecyclerView
                    refreshPlaylistView();

                    // Indicators follow the stored modes just applied.
                    updateModeIndicators();

                    // The copy is saved back at once, so the file carries the modes just applied.
                    savePlaylist();

                    // When the service was already on this playlist, it is given the new object
                    // again with position 0.
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The bar is refreshed for the new playlist, and a paused track starts the
                    // label blinking.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        // Set up timeView blinking
                        startBlinking();
                    }
                }
            } else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy exists; expand the playlist
                expandPlaylist();
            } else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service should be pointed at the new playlist afterwards
                boolean reloadService = true;
                // Same check as on load, made against the previous playlist before replacement.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    reloadService = false;
                }

                // Get the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Modes are read before replacing the playlist, so the user's stored choices
                // survive the expansion.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the expanded playlist
                Playlist expandedPlaylist = Audio188944_PlaylistManager.getCurrentPlaylist();
                // The expanded playlist is taken from the manager's shared slot.
                if (expandedPlaylist != null) {
                    // Persist repeat and shuffle modes
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Construct the RecyclerView
                    refreshPlaylistView();

                    // Update shuffle and repeat indicators
                    updateModeIndicators();

                    // A service that was on the old playlist is given the expanded one from
                    // position 0.
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when no expanded playlist was available.
                hideProgressIndicator();
            } else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING changes the UI; a missing status extra is ignored.
                String statusName = intent.getStringExtra(
                        "com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status;
                    // valueOf throws for a status name with no matching constant.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Update the progress indicator
                            hideProgressIndicator();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * On API 23 and later, setting a ringtone needs the write-settings grant, checked with
     * Settings.System.canWrite; older versions always report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // On API levels below 23, true is returned without any check.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Make sure we have permission to write settings, so we can set the
            // ringtone
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE means no phone; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a phone radio.
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Replaces the refresh item with a progress view. If the menu does not exist yet, the request
     * is remembered so onCreateOptionsMenu applies it.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            // Cleared, because the request has been applied.
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists and always clears any pending request.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Enables the bar only while the service is playing this playlist. When prepared, it sets the
     * duration as maximum, the position and both time labels, starts the ticker if playing and
     * installs a listener that seeks on user drags. Otherwise the bar is disabled and keeps its
     * value.
     */
    private void updateSeekBar() {
        // Looked up again on every call, because onStop nulls the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Both checks run here; isCurrentPlaylistActive also requires a playlist.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                // Set up the seekBar
                if (audioService.isPrepared()) {
                    // The total time is known
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        // Current track description never received; fetch it
                        // now
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position is known, shown as 0 and 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // -1 means no duration is known, shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the first tick; progressTicker keeps rescheduling while playback
                    // lasts.
                    if (audioService.isPlaying()) {
                        // Schedule the first seekBar tick
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    // Progress is unknown; set the seek position to zero
                    seekBar.setProgress(0);
                }

                // Set up the OnSeekBarChangeListener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Programmatic setProgress calls from the ticker and the broadcasts arrive
                        // with fromUser false and are ignored.
                        if (fromUser && (audioService != null)) {
                            // A drag made while another playlist plays only moves the label,
                            // without seeking.
                            if (isCurrentPlaylistActive()) {
                                // Seek to the specified position
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show the play or pause button
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar (do not reset it)
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers the activity playlist as the manager's current playlist, then asks it to write the
     * playlist file; the result comes as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.SAVE",
                null, this, Audio188944_PlaylistManager.class);
        intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME",
                AUDIO188944_PLAYLIST_NAME);
        // Set before startService, so the manager saves this very playlist.
        Audio188944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative row indexes are ignored.
     */
    @Override
    public final void onItemSelected(int index) {
        // Guards the index before any playlist access.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Each item's group id encodes the action and its item id carries the row index, which
     * onContextItemSelected decodes. Nothing is added for an invalid index. Group 6 is track info,
     * 1 ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs both its switch and telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity type string reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the app's activities; onCreate searches the same array for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen, the permission is checked again. If granted and a
     * request is pending, the flow continues with the storage permission; otherwise the request is
     * dropped. The result is always passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go straight to super.
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            boolean canWriteSettings;
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // Make sure we have permission to write settings, so we can set
                // the ringtone
                canWriteSettings = Settings.System.canWrite(this);
            } else {
                canWriteSettings = true;
            }
            // A pending request needs both code and index, so -1 in either skips the storage step.
            if (canWriteSettings) {
                if (pendingPermRequestCode != -1 &&
                        pendingPermRequestExtra != -1) {
                    requestStoragePermission(pendingPermRequestCode,
                            pendingPermRequestExtra);
                }
            } else {
                pendingPermRequestCode = -1;
                pendingPermRequestExtra = -1;
            }
        }

        // Super gets the result after the settings check, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity playlist to the service and plays its current index. Pause and stop
     * send intents. Previous and next go through the service when it plays this playlist, and
     * otherwise only move the local index. Shuffle toggles, and repeat cycles OFF, one track, all
     * tracks, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Views without a known id are ignored.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Load the audio list and start playback
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type is always sent as 0.
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent even when the service plays another playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service moves through its own order when it plays this playlist.
                if (isCurrentPlaylistActive()) {
                    // Tell service directly to play previous
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Just move the index back
                    playlist.moveToPrevious();

                    // Notify the RecyclerView if we have one
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Only the highlighted row changes, so the list is redrawn; nothing plays.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist exists
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service moves when active, otherwise only the local
                // index advances as a manual move.
                if (isCurrentPlaylistActive()) {
                    // Tell service directly to play next
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Just move the index ahead
                    playlist.moveToNext(Playlist.MoveType.MANUAL);

                    // Notify the RecyclerView if we have one
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist exists
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from preferences; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off; turn it on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle is on; turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through the three modes, each with its own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        // Repeat is off; turn it to one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat is one; turn it to all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Repeat is all; turn it off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id is the action. Ringtone, notification and
     * alarm check the write-settings grant first, then the storage permission. Groups 11 to 19
     * handle downloads, playback and cache actions. An unknown group passes the item to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The row index set as item id when the menu was built.
        int index = item.getItemId();
        if (index != -1) {
            // Figure out which of the options they chose
            switch (item.getGroupId()) {
                // The switch checks are repeated here, and the item is marked handled even when
                // its switch is off.
                case 1: { // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // With the settings grant, the storage step runs at once; without it, the
                        // settings screen is shown first and onActivityResult continues later.
                        if (canWriteSettings()) {
                            // Make sure the user allows the app to access files
                            requestStoragePermission(
                                    STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestSettingsPermission(
                                    STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;
                }
                case 2: { // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // Make sure the user allows the app to access files
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION,
                                    index);
                        } else {
                            requestSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION,
                                    index);
                        }
                    }
                    result = true;
                    break;
                }
                case 3: { // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // Make sure the user allows the app to access files
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM,
                                    index);
                        } else {
                            requestSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM,
                                    index);
                        }
                    }
                    result = true;
                    break;
                }
                // Shares the track description through a plain-text send intent, falling back to
                // the activity label.
                case 4: { // Share it
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track =
                                    playlist.getItem(index);
                            if (track != null) {
                                String message = describeTrack(track);
                                // Empty text is replaced by the activity label inside the
                                // listening_to template.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityLabels.getLabel(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
                // The track is stored before showDialog, because onPrepareDialog reads
                // pendingTrack to start the lookup.
                case 6: { // Get track info
                    if (playlist != null) {
                        AudioItem track =
                                playlist.getItem(index);
                        if (track != null) {
                            // Saved in onSaveInstanceState, so the lookup can restart after
                            // recreation.
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);

                        }
                    }
                    result = true;
                    break;
                }
                // Downloadable non-stream items only, with autoplay on. The bound cache service is
                // called directly, otherwise a DOWNLOAD intent carries the same request.
                case 11: { // Prefetch
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            // Streams are never downloaded, whatever isDownloadable says.
                            if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                // Passes false, true to downloadAudio; the intent fallback sends
                                // AUTOPLAY true to match.
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri, false, true);
                                } else {
                                    // Launch the download service directly
                                    Intent intent = new Intent(
                                            "com.restubunda.zikir.munajat.dan.doa.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Same as prefetch, but AUTOPLAY is false.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                if (cacheService != null) {
                                    // Passes false, false; the intent fallback sends AUTOPLAY
                                    // false to match.
                                    cacheService.downloadAudio(audioItem.uri, false, false);
                                } else {
                                    // Launch the download service directly
                                    Intent intent = new Intent(
                                            "com.restubunda.zikir.munajat.dan.doa.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // A cancel is sent only when the bound cache service reports the URI as
                // DOWNLOADING; FileDownloader is started through the cache service's own context.
                case 13: { // Cancel
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            // Needs a loaded cache map and a non-empty URI.
                            if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getItemStatus(fromUri);
                                // Other statuses are left untouched.
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    // Ask the downloader to cancel the running download
                                    Intent intent = new Intent(
                                            "com.restubunda.zikir.munajat.dan.doa.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra(
                                            "com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI",
                                            fromUri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Groups 14 and 15 both start the chosen row.
                case 14: { // Play
                    playTrackAt(index);
                    result = true;
                    break;
                }
                case 15: { // Play
                    playTrackAt(index);
                    result = true;
                    break;
                }
                // Pauses only when the row is the current track of the playlist the service is
                // playing.
                case 16: { // Pause
                    boolean isCurrentTrack = (audioService != null &&
                            playlist != null &&
                            playlist.isSame(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentTrack) {
                        // It is the current track; pause it
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    result = true;
                    break;
                }
                case 17: { // Stop
                    boolean isCurrentTrack = (audioService != null &&
                            playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentTrack) {
                        // It is the current track; stop it
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    result = true;
                    break;
                }
                // For the current track of the active playlist, playback is rewound to 0 and the
                // cache service's resume point is cleared. Other rows only have their resume point
                // cleared in the cache service. The list is redrawn when anything changed.
                case 18: { // Remove Resume Point
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        // The service is non-null here; the outer check ensures it.
                        boolean isCurrentTrack = (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));
                        if (isCurrentTrack) {
                            // It is the current track; rewind it
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Rewinds the running playback itself, not only the stored point.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Remove it from the cache service memory as well
                                cacheService.setResumePosition(playlist.getUri(index),
                                        0);
                            }
                            removed = true;
                        } else if (cacheService != null) {
                            // Remove it from the cache service memory
                            cacheService.setResumePosition(playlist.getUri(index),
                                    0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: { // Delete Cache
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                // Ask the cache service to delete the file
                                Intent intent = new Intent(
                                        "com.restubunda.zikir.munajat.dan.doa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
            }
        }
        // Unhandled groups go to the base activity.
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets the title, inflates and wires the controls, and sets up the list. It then finds
     * activityIndex, restores the saved state and gets the playlist: it loads or expands through
     * the manager, or builds from resources, unless the manager is already busy. Last come volume
     * keys, banner, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super runs first, so the views looked up below exist.
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio188944_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; a layout without the stub gets no controls, and the
        // lookups below then return null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub.
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the ImageButton click listeners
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells the RecyclerView that its size does not depend on its content.
        recyclerView.setHasFixedSize(true);

        // Here we create a LinearLayoutManager and set it as the LayoutManager for recyclerView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the configured activity class names by prefixing each with the
        // package name and a dot. For example, package "p" and entry "Audio188944" give
        // "p.Audio188944". No match leaves -1.
        if (activityIndex == -1) {
            // Figure out our index among the activity classes
            String[] activityClassNames = getResources().getStringArray(
                    R.array.activity_000_classes);
            String candidate = getClass().getName();
            // Entries are stored relative to the package name.
            String basePath = getPackageName() + ".";
            int index = -1;
            for (int i = 0, length = activityClassNames.length; i < length; i++) {
                if (candidate.equals(basePath + activityClassNames[i])) {
                    index = i;
                    break;
                }
            }
            // Computed once; the instance initializer's -1 is the "not known" marker.
            activityIndex = index;
        }

        // Initialize instance fields with saved data, if any
        if (savedInstanceState != null) {
            // Restores the dialog state before the playlist step, which reads showingTrackInfo and
            // pendingTrack.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Restoring the last status lets the stream lookup skip a URI it already handled.
            lastStatusHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A progress request that was pending is replayed when the menu is built.
            progressPending = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_IS_EXPANDABLE);
        }

        // Set up the audio list RecyclerView
        pendingRefresh = false;
        // When the manager is already loading or expanding, nothing is started again; its result
        // arrives through the receiver registered in onStart.
        if (!Audio188944_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed on a fresh load, overriding any restored value.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms. A max age of 0 is used when a track info
                // dialog is being restored or looked up.
                if (!showingTrackInfo && (pendingTrack == null)) {
                    // Reload the saved copy only if it is less than a day old
                    loadPlaylist(24 * 60 * 60 * 1000); // 1 day
                } else {
                    // Don't load any old copies
                    loadPlaylist(0);
                }
            } else {
                // Build the resource-based non-expandable playlist
                Playlist.Builder builder =
                        new Playlist.Builder(this);
                // Resource playlist: the four parallel arrays give file keys, titles, descriptions
                // and track types.
                builder.expanderName = AUDIO188944_EXPANDER_NAME;
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();

                String[] trackKeys = resources.getStringArray(
                        R.array.Audio188944_track_files);
                String[] trackTitles = resources.getStringArray(
                        R.array.Audio188944_track_titles);
                String[] trackDescriptions = resources.getStringArray(
                        R.array.Audio188944_track_descriptions);
                // Arrays are matched by position, so the entries for one track share an index.
                builder.setTracks(
                        trackKeys, trackTitles,
                        trackDescriptions,
                        resources.getStringArray(
                                R.array.Audio188944_track_types));
                builder.continueMode = Playlist.ContinueMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.callingClass = getClass().getName(); // Calling class

                // Built synchronously, so no manager round trip or progress indicator is needed.
                playlist = builder.build();

                // The list shows at once; a later service connection reconciles this playlist with
                // the service.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the bundle values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // An expansion already in progress shows the indicator again, or asks for it once the
            // menu exists.
            if (Audio188944_PlaylistManager.isExpanding(this)) {
                // Update the progress indicator
                showProgressIndicator();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Set up the colors
        applyThemeColors(-1);
    }
    /**
     * Builds each managed dialog once per id until removeDialog. The contents are filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it.
            case DIALOG_TRACK_INFO: {
                // Load dialog content
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                        null);

                // Create the View
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK was clicked; cleanup
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back was pressed; cleanup
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            // Indeterminate progress shown while pendingTrack is looked up; onPrepareDialog starts
            // the lookup.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup with interruption and removes the dialog.
                // Without a lookup, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removed only together with a running lookup.
                        if (lookupTask != null) {
                            lookupTask.cancel(true);
                            lookupTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    /**
     * Share becomes an always-visible action or is removed. Refresh stays only when
     * needRefreshAction is set, and a progress request made before the menu existed is applied
     * now. The base activity's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // All switches start true, so share normally shows as an action.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item shows progress while the playlist is expanded
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Replays a request made while refreshItem was still null.
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater, the menu and false to the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any lookup and drops the pending track and the service reference.
     * onSaveInstanceState has already run by then when the activity is being recreated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any queued tasks
        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }
        // Cleared even without a running lookup.
        pendingTrack = null;

        // Later callbacks see null and skip service work.
        audioService = null;
    }
    /**
     * Share builds text from the service's now-playing text and a web link URI, or from the
     * current playlist item, and falls back to the activity label. Stop sends a stop intent, and
     * refresh saves the position and expands. Shuffle items leave result false, so super also sees
     * them; repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Compose the appropriate text message, which can be empty
                String infoText = "";
                // A prepared service gives the now-playing text, which may differ from the
                // playlist title for streams.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        infoText = getString(R.string.listening_to, title);
                    }

                    AudioItem dynamicItem = audioService.getCurrentItem();
                    // Web links also get their URI appended after a space.
                    if (dynamicItem != null && dynamicItem.isWebLink()) {
                        if (infoText.length() > 0) {
                            infoText += " ";
                        }
                        infoText += dynamicItem.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current item, and infoText stays empty.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        infoText = describeTrack(track);
                    }
                }
                // Falls back to the activity label inside the same template.
                if (infoText.length() == 0) {
                    infoText =
                            getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
                }

                // Create and launch the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, infoText);

                startActivity(intent);

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;
            }
            // Saves the scroll position first, so refreshPlaylistView can restore it after the
            // expansion.
            case R.id.refresh: {
                // Synchronous save before the manager round trip.
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                result = true;
                break;
            }
            // No toast, and result stays false, so the item is also passed to super.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Without a playlist, result stays false and super gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs after super.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during recreation.
        retainingInstance = false;
    }
    /**
     * The info dialog is filled from the trackInfo fields. Each section's heading, divider and
     * text show only when its text is non-empty. The progress dialog starts a lookup by track
     * type: stream metadata, asset file details or remote file details. Failures post fallback
     * runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each showDialog refills the info dialog, so a restored dialog shows the saved texts.
        if (id == DIALOG_TRACK_INFO) {
            // Skips filling when the dialog is no longer meant to show, or has no content view.
            if (!showingTrackInfo || (trackInfoView == null)) {
                // Nothing to do
                return; // EARLY EXIT
            }

            // Set up the title view
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the "no title" string instead.
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text.setText(trackInfoTitle);
                } else {
                    text.setText(getString(R.string.track_has_no_title));
                }
            }

            // Set up the artist view
            View header = trackInfoView.findViewById(R.id.artist_heading);
            // Heading, divider line and text are shown or hidden together for each section.
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist is normally empty after fillTrackInfo, so this section is usually hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set up the album view
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            // Same rule for the album.
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set up the year view
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set up the Shoutcast view
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // Holds the stream statistics built in fillTrackInfo; empty for files.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set up the description view
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            // Only the description section restores a scroll offset.
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Looked up inside the dialog view, not the activity.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else {
            // Starts the lookup for the track stored by the context menu.
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // Dispatch request
                final AudioItem track = pendingTrack;
                // A null track makes the posted failure close the progress dialog.
                if (track != null) {
                    boolean isStream = track.type.isStream();
                    // Streams are looked up by URI through the metadata loader.
                    if (isStream) {
                        String statusHtml = track.uri;
                        // A URI equal to lastStatusHtml skips the network and shows empty
                        // metadata.
                        if (isNewStatusText(statusHtml)) {
                            pendingTrack = track;
                            TrackInfoLoader trackInfoLoader =
                                    new TrackInfoLoader(new PlaybackCallback(this, track));
                            lookupTask = trackInfoLoader;
                            trackInfoLoader.execute(new String[] { statusHtml });
                        } else {
                            // Empty metadata gives a title-only dialog with no statistics.
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    } else {
                        // Files use a TrackInfoLoaded listener, shared by the asset and remote
                        // tasks.
                        pendingTrack = track;
                        // Listener that receives the file lookup's result for this track.
                        TrackInfoListener listener = new TrackInfoLoaded(this, track);
                        // Bundled assets are opened as a file descriptor, prefixed with the
                        // playlist folder when one is set. Folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3". A playlist still loading after recreation gives no folder.
                        if (track.isAsset()) {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            lookupTask = fileInfoTask;
                            try {
                                String fileName = track.uri;
                                String fileFolder = (playlist != null) ? playlist.folder : null;
                                if ((fileFolder != null) && !"".equals(fileFolder)) {
                                    fileName = fileFolder + "/" + fileName;
                                }

                                // openFd runs on this thread; only the descriptor is handed to the
                                // task.
                                fileInfoTask.execute(
                                        new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // A failed open clears the lookup and posts the default info for
                                // the track.
                                lookupTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new ShowDefaultTrackInfo(this, track));
                                }
                            }
                        } else {
                            // Non-asset files are read through their URI.
                            RemoteFileInfoTask remoteFileInfoTask = new RemoteFileInfoTask(listener);
                            lookupTask = remoteFileInfoTask;
                            remoteFileInfoTask.execute(new String[] { track.uri });
                        }
                    }
                } else {
                    // No track to look up; close the progress dialog
                    if (handler != null) {
                        handler.post(new TrackInfoFailure(this));
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the currently active shuffle and repeat modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                menuItem =
                        subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                int menuItemResID = -1;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Any other repeat value checks "off".
                switch (repeatMode) {
                    case OFF: {
                        menuItemResID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemResID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemResID = R.id.repeat_mode_all;
                        break;
                    }
                    // Same item as OFF.
                    default: {
                        menuItemResID = R.id.repeat_mode_off;
                        break;
                    }
                }
                menuItem = subMenu.findItem(menuItemResID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted permission sets the ringtone for the stored index, with the type taken from the
     * request code. An empty result array, as on cancel, or a denial does nothing. Unknown codes
     * go to super, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code alone decides the ringtone type; the index comes from
        // pendingPermRequestExtra.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    setRingtone(pendingPermRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    setRingtone(pendingPermRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    setRingtone(pendingPermRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every answer, unknown codes included.
        pendingPermRequestCode = -1;
        pendingPermRequestExtra = -1;
    }
    /**
     * Only an expandable playlist is refreshed on restart. After AdManager.reset, a status of
     * EXPANDED expands again, and SAVED reloads a copy up to one day old. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Resource playlists need no refresh.
        if (playlistExpandable) {
            AdManager.reset();

            // Refresh the playlist if necessary
            PlaylistStatus status = Audio188944_PlaylistManager.readStatus(this);
            // The manager's stored status selects the refresh path.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit (86,400,000 ms) as in onCreate.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the pending lookup, the last status, the dialog texts and flags, the menu flags and
     * the title. The scroll offset is written only while the dialog shows; otherwise the key is
     * absent and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending track is saved; getParcelable returns null for a missing key.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO,
                    pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastStatusHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is read from the dialog view.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Stored in the field too, so onPrepareDialog can use it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        // The texts are saved whether or not the dialog is open.
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
                needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }
    /**
     * Reads the player type, binds the service unless binding is already done or under way,
     * registers the three receivers once, then refreshes the seek bar. That refresh disables the
     * bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from the stored preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect the AudioService instance
        if ((!serviceBound) && (!serviceBinding)) {
            // Set before bindService, so a second onStart or playTrackAt does not bind again.
            serviceBinding = true;
            // The START action binds and creates the service when needed.
            Intent intent = new Intent("com.restubunda.zikir.munajat.dan.doa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register an AudioServiceReceiver for broadcasts from the
        // service
        if (audioServiceReceiver == null) {
            // Five service actions share one receiver.
            IntentFilter filter = new IntentFilter(
                    "com.restubunda.zikir.munajat.dan.doa.broadcast.STATE_CHANGED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.broadcast.POSITION_CHANGED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.broadcast.TRACK_CHANGED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register a SetRingtoneReceiver for broadcasts from
        // SetRingtoneService
        if (ringtoneReceiver == null) {
            // Ringtone service results: success and error.
            IntentFilter filter = new IntentFilter(
                    "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register one PlaylistManagerReceiver for broadcasts from
        // the playlist manager
        if (playlistReceiver == null) {
            // All five playlist manager results go to one receiver.
            IntentFilter filter = new IntentFilter(
                    "com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so usually only disables the bar.
        updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds the service, unregisters all receivers, drops cached views
     * and hides progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids writing over its result.
        if (playlistExpandable && !Audio188944_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }

        // Cancelled with interruption and dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect AudioService and unregister receivers
        if (serviceBound || serviceBinding) {
            // Unbinds when a bind was merely requested too.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces these views to be looked up again on the next start.
        titleView = null;
        seekBar = null;
        // Also clears a pending progress request.
        hideProgressIndicator();
    }
    /**
     * A swatch of -1 leaves the controls' background alone; the highlight swatch always goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int highlightSwatch) {
        // Only a real swatch recolors the controls background.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (music_controls != null)
                music_controls.setBackgroundColor(toolbarColor);
        }
        // The highlight swatch becomes the accent color.
        applyThemeColors(highlightSwatch);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the mode
     * name and shows the toast if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Update the service and playlist
        if (audioService != null) {
            // The service gets the mode even when it plays another playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show correct indicator
        updateRepeatIndicator(mode);

        // Save the repeat mode, so we can restore it later
        SharedPreferences sharedPrefs =
                getSharedPreferences(AUDIO188944_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored by enum name; loadRepeatMode parses it back.
                editor.putString(
                        AUDIO188944_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (toastString != null && toastString.length() > 0) {
            // The toast appears only for non-empty text, so menu items passing null stay silent.
            showToast(toastString);
        }
    }

    /**
     * Sets the mode on the activity playlist and reshuffles it when turning shuffle on. The
     * service playlist gets the same mode; when turning shuffle on, it receives a copy of our
     * shuffle order if the sizes agree, or shuffles on its own. The mode is then shown and stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            // Set the Playlist mode
            playlist.shuffleMode = mode;
            // Turning shuffle off only changes the mode; the old shuffle order is kept.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // Without a service playlist only the local playlist changes.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the same shuffle order as our playlist when the sizes match
                boolean copied;
                // The copy needs our order and a service list that is empty or the same size. For
                // example, an order of 10 with 10 service items is copied, while 12 service items
                // reshuffle separately.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                } else {
                    copied = false;
                }
                // Mismatched sizes give the service its own shuffle.
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Show correct indicator
        updateShuffleIndicator(mode);

        // Save the shuffle mode, so we can restore it later
        SharedPreferences sharedPrefs =
                getSharedPreferences(AUDIO188944_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(AUDIO188944_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Sequential resets the icon and uses the inactive toolbarAccent; shuffle uses the accent and
     * keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode) {
                // Inactive state resets the icon.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                // Active state only changes the tint.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the repeat icon in toolbarAccent, one track the repeat-one icon in the accent, and
     * all tracks the repeat icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // A distinct icon tells one-track repeat apart from all-tracks repeat.
                case ONE_TRACK: {
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Same icon as off; only the accent tint marks it active.
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Main audio layout set by the base activity's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the cache service connects, it is pointed at this activity's cache file. Another file
     * loaded means this one is recorded as pending and the other is saved. The same file already
     * loaded means the pending name is cleared. Nothing loaded means this file is loaded directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the cache service to this activity's cache file
            if (AUDIO188944_CACHE_NAME.length() > 0) {
                // A loaded file with a non-empty name counts as loaded.
                if (cacheService.loadedFile != null
                        && cacheService.loadedFile.length() != 0) {
                    // The current file is saved before the switch to this one.
                    if (!AUDIO188944_CACHE_NAME.equals(cacheService.loadedFile)) {
                        cacheService.pendingLoadFile = AUDIO188944_CACHE_NAME;
                        cacheService.saveCache(cacheService.loadedFile);
                    } else {
                        cacheService.pendingLoadFile = "";
                    }
                } else {
                    // Nothing is loaded yet, so this cache is loaded directly.
                    cacheService.loadCache(AUDIO188944_CACHE_NAME);
                }
            }
        }

        // Drops the bound flag and the loader handle.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            loaderHandle = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with the files on disk and the current
     * playback. It clears the cached flag for missing files, starts queued downloads, stops stale
     * playing statuses and records the live status of the current track. It returns whether
     * anything changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list the task reads.
         */
        Audio188944 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. Each loop checks
         * isCancelled, so a cancel from onStop ends it early.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Read-only media also counts, since only file existence is checked.
                boolean isMounted = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    // We can read the general Environment
                    isMounted = true;
                }
                // Read once, before the loops.
                boolean canDownload = NetworkChecker.isDownloadAllowed();
                // Without a service, only missing cached files are handled.
                if (activity.audioService == null)
                {
                    int count = activity.playlist.size();
                    for (int i = 0, length = count; (i < length) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean cancelCache = true;
                            // A file that exists on mounted storage keeps its cached flag.
                            if (isMounted && activity.isCachedFile(fromUri))
                                cancelCache = false;
                            // Clears the flag only for entries marked cached whose file is gone.
                            if (activity.cacheService.hasItem(fromUri)
                                    && activity.cacheService.getItem(fromUri).cached && cancelCache)
                            {
                                // The cached file is gone; clear the flag
                                activity.cacheService.setItemComplete(fromUri, false);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Active means the service plays this playlist; otherwise an empty item stands
                    // for "nothing playing".
                    boolean active = activity.playlist.isSame(
                            activity.audioService.getPlaylist());
                    // AudioItem.empty() keeps the URI checks below free of null branches.
                    AudioItem audioItem = (active) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0, length = count; (i < length) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        String fromUri = null;
                        boolean sameItem = false;
                        if (item != null) {
                            fromUri = item.uri;

                            // Check to see if audioItem is the same AudioItem
                            if ((audioItem != null) &&
                                    (item.uri != null) && (audioItem.uri != null)) {
                                // Compares normalized URIs case-insensitively to find the playing
                                // item.
                                sameItem =
                                        (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                                AudioItem.normalizeUri(audioItem.uri)));
                            }

                            // Rows without a cache entry skip the checks below.
                            if (activity.cacheService.hasItem(fromUri)) {
                                // Check for deleted cache files that haven't
                                // been flagged
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUri);
                                boolean cancelCache = true;
                                if (isMounted && activity.isCachedFile(fromUri)) {
                                    cancelCache = false;
                                }
                                // A cached entry whose file is missing has its flag cleared.
                                if (cacheItem.cached && cancelCache) {
                                    // The cached file is gone; clear the flag
                                    activity.cacheService.setItemComplete(fromUri, false);
                                    modified = true;
                                }

                                // Perform other checks
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only when downloads are allowed, and only
                                // for downloadable non-stream items.
                                if (canDownload &&
                                        (status == CacheItem.Status.QUEUED)) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.downloadAudio(
                                                item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {
                                    // Playing or streaming status on an item that cannot be
                                    // playing is reset to STOPPED.
                                    if (!active || !sameItem) {
                                        // We cannot be playing it
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Get the status
                            if (active && sameItem) {
                                // Update the AudioCache service
                                if (activity.audioService.isPlaying()) {
                                    // While playing, buffering gives STREAMING and otherwise
                                    // PLAYING; paused gives PAUSED, and stopped changes nothing.
                                    if (activity.audioService.isBuffering()) {
                                        // We're "playing", but still buffering

                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.Status.STREAMING);
                                        modified = true;
                                    } else {
                                        // Playing
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.Status.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Marks the paused current track.
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any status or flag changed.
            return modified;
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        /**
         * A cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean modified = ((Boolean)result).booleanValue();
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    // Update the list display
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
