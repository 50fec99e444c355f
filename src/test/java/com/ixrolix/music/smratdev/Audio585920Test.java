/*
 * Drives the player screen Audio585920 end to end against AppHost's services and a stream server
 * on localhost:8765. Each test opens the screen through a full setup(), usually waits in loaded()
 * for the five-track list to be laid out, then acts through clicks, menu items and context menu
 * items. After any action that starts services, it calls host.runUntil, because service work and
 * main-thread posts reach the screen only when AppHost pumps them. The fields are rebuilt for each
 * test in open(); close() takes the activity down before the services are destroyed.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen as the launcher opens it, with the app's services run by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio585920Test {
    private AppHost host;
    private ActivityController<Audio585920> controller;
    private Audio585920 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        // Started first, because the remote track, the live stream and its status page are all
        // fetched from localhost:8765 once playback or a lookup begins.
        StreamServer.start();
        // Created before the activity, so the bind intents already resolve to the created services
        // when the screen binds to them during setup.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio585920.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        // The activity unbinds as it goes through destroy, which happens while the services still
        // exist; host.shutDown only runs after that.
        controller.pause().stop().destroy();
        host.shutDown();
    }

    private void loaded() throws Exception {
        // Five is the size of the full expanded playlist; the condition also covers the time
        // before the adapter is attached.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        View root = screen.getWindow().getDecorView();
        // Robolectric does no layout of its own here, so the decor view is measured and laid out
        // at 480x800; without this the RecyclerView has no child rows for getChildAt and
        // performClick.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Returns only once every service start caused by the click has been handled, so later
        // assertions see what the click did.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
    }

    private void play(int row, String title) throws Exception {
        list.getChildAt(row).performClick();
        // The click only starts playback; preparation in the service and the title update on the
        // main looper happen later, so this waits until the service is Playing and the title
        // matches.
        host.runUntil(() -> host.audioService.getState() == AudioService.State.Playing && title.equals(text(R.id.track_title)));
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String preference(String key) {
        return screen.getSharedPreferences("com.ixrolix.music.smratdev.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private String sharedText() {
        // Consumes the next started activity, so each share has to be checked exactly once, in the
        // order it happened.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithThePlaylistExpandedFromTheTrackArrays() throws Exception {
        // No saved playlist yet: LOAD reports it missing and the screen expands the arrays, spinning.
        host.runUntil(() -> option(R.id.refresh) != null && option(R.id.refresh).isActionViewExpanded());
        // The spinner was seen expanded above; here the wait runs until the list is full, and by
        // then the spinner has collapsed.
        loaded();
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        List<String> titles = new ArrayList<>();
        // All five rows fit in the 800-pixel layout, so the child views cover the whole list in
        // playlist order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(List.of("Tone", "Remote track", "Live radio", "First song", "Second song"), titles);
        // Nothing has been picked yet, so there is no title and both clocks read zero.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(PlaylistStatus.SAVED, Audio585920_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() throws Exception {
        loaded();
        play(0, "Tone");
        // AppHost gives every data source 180000 ms of media, and 180000 / 1000 = 180 s, which
        // formats as 3:00.
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(((TrackListAdapter) list.getAdapter()).playlist.isCurrentIndex(0));
        // Advances the main looper by 2.5 s; the clock formats 2500 ms as 0:02 because part
        // seconds drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Robolectric's shadow exposes the listener, so a drag is simulated by calling it with
        // fromUser true; 60000 ms formats as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, host.audioService.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        // Remote files and live streams play by URL.
        play(1, "Remote track");
        // Row 1 is a remote file, so the service reports that it is streaming rather than playing
        // a local asset.
        assertTrue(host.audioService.isStreaming());
        play(2, "Live radio");
        assertEquals("http://localhost:8765/live", host.audioService.getCurrentItem().url);

        // Back on screen, the bound cache service's entries are brought in line with the player.
        controller.pause().stop().restart().start().resume();
        // The cache entries are updated through the services, not synchronously, so this waits
        // until the live URL's entry is marked STREAMING.
        host.runUntil(() -> host.cacheService.getCacheItem("http://localhost:8765/live").status == CacheItem.Status.STREAMING);
        assertEquals("audio_cache.dat", host.cacheService.currentFile);
    }

    @Test
    public void controlsPauseMoveShuffleAndRepeat() throws Exception {
        loaded();
        play(0, "Tone");
        click(R.id.pause);
        // Pausing keeps the track, and the play button replaces the pause button so the track can
        // be resumed.
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        click(R.id.next);
        // A track change goes through the service; Next from row 0 lands on row 1, and Prev
        // returns to row 0.
        host.runUntil(() -> "Remote track".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.runUntil(() -> "Tone".equals(text(R.id.track_title)));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // A toggle is stored in preferences under its enum name and is also sent to the service;
        // both are checked.
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat starts OFF and each click moves one step through ONE_TRACK, ALL_TRACKS and OFF;
        // every step checks that the toast, the stored name and the service's mode agree.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), preference("REPEAT_MODE"));
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }
    }

    @Test
    public void optionsMenuItems() throws Exception {
        loaded();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // With nothing playing, share names the screen.
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Music", sharedText());

        play(0, "Tone");
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone", sharedText());

        // Refresh while a track plays: the rebuilt list keeps it current and Next goes on from it.
        play(2, "Live radio");
        // Refresh is run while row 2 plays, to show the rebuild keeps the current index.
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view expands at once as the spinner and collapses when the
        // reload ends.
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        host.runUntil(() -> !option(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(((TrackListAdapter) list.getAdapter()).playlist.isCurrentIndex(2));
        // Next from the live stream at row 2 moves on to row 3.
        click(R.id.next);
        host.runUntil(() -> "First song".equals(text(R.id.track_title)));

        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        // No menu is shown on screen to refresh the check marks, so onPrepareOptionsMenu is called
        // directly before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        menu.performIdentifierAction(R.id.stop, 0);
        // Stopping is asynchronous, so this waits until the service is stopped and the screen
        // shows the play button again.
        host.runUntil(() -> host.audioService.isStopped() && shown(R.id.play));
        // A stop resets the position, so the current-time clock returns to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Long-presses a row and picks the context menu item of the group, as Android hands it over. */
    private void contextItem(int row, int group) {
        // Framework context menu class, usable under Robolectric; createContextMenu calls the row
        // holder's listener, which passes the row's position on to the screen.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by group id rather than by item id or position in the menu.
            if (menu.getItem(i).getGroupId() == group) {
                // True means the screen handled the item itself.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("No item of group " + group);
    }

    /** The track info dialog's text of a view, "" when it is hidden. */
    private String info(int id) {
        // A tag the file lacks leaves its view hidden, and this reads it as "", so a missing tag
        // and an empty one compare the same.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Closes any track info dialog with OK, then asks for the row's track info. Robolectric prepares
     * a managed dialog only when it makes it, so the closed dialog is removed to be made anew.
     */
    private void trackInfo(int row, String title) throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        // On the first lookup there is no open AlertDialog to close, so the dismissal is skipped.
        if (shown instanceof AlertDialog && shown.isShowing()) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.removeDialog(2);
        }
        // Long-presses the row, picks the item in group 6, then waits for the info dialog.
        contextItem(row, 6);
        host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checks the title with startsWith because the title view can hold more than the
            // title, as the live stream's does.
            return dialog instanceof AlertDialog && dialog.isShowing() && info(R.id.title_text).startsWith(title);
        });
    }

    @Test
    public void trackInfoOfAnAssetOfAStreamAndOfAnUnreadableFile() throws Exception {
        loaded();
        // The app's retriever reads the tone from its asset descriptor, so its metadata has to be
        // registered under a DataSource built from the same descriptor, offset and length.
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio585920/tone.ogg");
        // Turns a file descriptor into a string key, so the DataSource built here and the one the
        // retriever builds come out equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource toneSource = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        // Only the artist and year are registered, so the album tag comes back null.
        ShadowMediaMetadataRetriever.addMetadata(toneSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(toneSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        trackInfo(0, "Tone");
        assertEquals("Stand-in", info(R.id.artist_text));
        assertEquals("2026", info(R.id.year_text));
        // The missing album tag leaves its view hidden, so it reads as "".
        assertEquals("", info(R.id.album_text));
        // The description comes from the playlist, not from the file's tags.
        assertEquals("A short tone from the app's assets", info(R.id.description_text));

        trackInfo(2, "Live radio");
        assertEquals("Live radio\n\ntrack", info(R.id.title_text));
        // The status page's non-zero status shows as Online; 24 is the bitrate parsed from that
        // page.
        assertTrue(info(R.id.shoutcast_text).startsWith("Online\n"));
        assertTrue(info(R.id.shoutcast_text).endsWith("Bitrate: 24 kbps"));

        // IllegalArgumentException is a RuntimeException, which UrlTrackInfoTask catches and turns
        // into null info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/track.ogg"), new IllegalArgumentException());
        trackInfo(1, "Remote track");
        // With null info every tag view stays hidden, while the description still comes from the
        // playlist entry.
        assertEquals("", info(R.id.artist_text));
        assertEquals("A file on the stream server", info(R.id.description_text));

        // A spinner with no track to look up goes away with a toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAfterThePermissionStepsAndShare() throws Exception {
        loaded();
        // Storage must be reported as mounted before a ringtone file can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail, so the screen asks for that permission
        // before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(0, 1);
        // First the system settings permission: the screen explains and opens its settings page.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings page was opened for a result, so granting the permission alone does nothing
        // until that result is delivered back.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering RESULT_OK after the mode becomes MODE_ALLOWED moves the screen on to the
        // storage permission request.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Then storage: granted, the ringtone is set.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests on its own, so the grant is recorded and
        // the callback is called by hand.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Setting the ringtone happens asynchronously, so this waits until the default ringtone
        // URI is set.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // A live stream can't be an alarm.
        contextItem(2, 3);
        // The live stream at row 2 is refused as an alarm with a toast, and nothing is started.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        contextItem(0, 4);
        // Sharing from the context menu gives the same text as sharing the playing track from the
        // options menu.
        assertEquals("Listening to Tone", sharedText());
    }
}
