/*
 * Robolectric tests that drive ListActivity against a local stub of the music API, built from a
 * temporary data file. They cover loading walls and playlists, the error toast, delivery after the
 * screen is closed, playback, select mode, downloads and the folder dialog. The stub is started
 * once for the class, and each test points the activity at its url.
 */
package com.valdedex.audio.activities;

import static host.Device.await;
import static host.Device.controller;
import static host.Device.list;
import static host.Device.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdedex.audio.fragments.FoldersDialogFragment;
import com.valdedex.audio.fragments.SongsFragment;
import com.valdedex.audio.models.Audio;
import com.valdedex.audio.preferences.PreferencesHelper;
import com.valdedex.audio.services.AudioService;
import com.valdedex.audio.services.DownloadService;
import com.valdedex.player.R;

import musicapi.MusicApiStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    private static Path data;
    private static MusicApiStub api;

    /** Group 1: 120 posts, each with song 1000 + i, and its own songs 1 and 2; friend 7: song 21; owner 9: nothing. */
    @BeforeClass
    public static void startApi() throws Exception {
        // Group walls live under negated owner ids, so group 1's own songs and posts use owner -1,
        // while friend 7 uses 7.
        List<String> lines = new ArrayList<>(List.of("audio 1 -1 100 Band|One|bytes of 1", "audio 2 -1 100 Band|Two|bytes of 2",
                "audio 21 7 100 Friend|Song|bytes of 21", "post 7 21"));
        // 120 posts are more than the 100 a single wall request fetches, so showing all of them
        // needs a second page.
        for (int i = 0; i < 120; i++) {
            lines.add("audio " + (1000 + i) + " 5 100 Other|Song " + i + "|bytes");
            lines.add("post -1 " + (1000 + i));
        }
        data = Files.createTempFile("api", ".txt");
        Files.write(data, lines);
        api = new MusicApiStub(data, 0);
    }

    @AfterClass
    public static void stopApi() throws Exception {
        api.stop();
        Files.delete(data);
    }

    /**
     * Reads the Audio ids from a list in display order.
     */
    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Audio) list.getItemAtPosition(i)).id);
        }
        return ids;
    }

    @Test
    public void groupWallGetsBothBatchesInOrderThenThePlaylist() {
        ListActivity activity = open(api.url(), "group_id", 1);
        List<Integer> wall = ids(list(activity, R.id.wall_container));
        // Both pages must be appended in request order: ids 1000 to 1119 with no gaps or repeats.
        assertEquals(120, wall.size());
        for (int i = 0; i < 120; i++) {
            assertEquals(1000 + i, (int) wall.get(i));
        }
        // The playlist holds the group's own songs, not the songs attached to its posts.
        assertEquals(List.of(1, 2), ids(list(activity, R.id.songs_container)));
    }

    @Test
    public void friendWallAndPlaylist() {
        ListActivity activity = open(api.url(), "friend_id", 7);
        // Friend 7's single post attaches song 21, which is also in 7's playlist.
        assertEquals(List.of(21), ids(list(activity, R.id.wall_container)));
        assertEquals(List.of(21), ids(list(activity, R.id.songs_container)));
    }

    @Test
    public void ownerWithNoPostsShowsTheEmptyText() {
        // Group 9 is requested as owner -9, which has no posts, so the wall is empty and its empty
        // text shows.
        ListActivity activity = open(api.url(), "group_id", 9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wall_container).findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void apiErrorEndsRefreshingWithAToast() {
        // Appending x to the base turns each method name into one the stub rejects, so the API
        // error path runs.
        open(api.url() + "x", "group_id", 1);
        assertEquals("Unknown method passed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsThatArriveAfterTheScreenIsClosedReachNoneOfIt() {
        ActivityController<ListActivity> controller = controller(api.url(), "group_id", 1);
        ListActivity activity = controller.get();
        ListView wall = list(activity, R.id.wall_container);
        ListView songs = list(activity, R.id.songs_container);
        AudioService service = ((SongsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.songs_container)).audioService;
        // Once destroyed, the screen no longer listens, but the service still serves the listener
        // added below.
        controller.pause().stop().destroy();
        boolean[] done = {false};
        service.addListenerFragments(new AudioService.ListenerFragments() {
            public void onComplete(List<Audio> listaudio) {}
            public void onCompleteWall(List<Audio> listaudio) {}
            public void onError(String message) { done[0] = true; }
            public void onDelete(String message) {}
        });
        // Both requests for owner 9 return empty lists; had they reached the closed screen, its
        // lists would shrink to zero.
        service.getGroupWall(9, 0);
        service.getPlaylist(9);
        // The base url is read when a request is made, so only the third call fails; since
        // requests run in order on one thread and results are posted in order, its error arriving
        // means both empty results were delivered first.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_url", api.url() + "x").commit();
        service.getPlaylist(9);
        await(() -> done[0]);
        assertEquals(120, wall.getAdapter().getCount());
        assertEquals(2, songs.getAdapter().getCount());
        // No toast either, because the error reached only the test's listener.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tapPlaysThenPausesThenResumesThenGoesOnToTheNextSong() {
        ListActivity activity = open(api.url(), "group_id", 1);
        ListView songs = list(activity, R.id.songs_container);
        Audio first = (Audio) songs.getItemAtPosition(0);
        for (int i = 0; i < 2; i++) {
            // Gives the shadow player a 1000 ms length for the first two songs so it can prepare
            // them and later complete the first.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((Audio) songs.getItemAtPosition(i)).url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        songs.performItemClick(null, 0, 0);
        // Preparation is asynchronous; idling the main looper lets the prepared callback start
        // playback.
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame holds because the player plays the adapter's own list objects.
        assertSame(first, activity.playerService.getPlayingAudio());
        assertTrue(activity.playerService.isPlaying());
        songs.performItemClick(null, 0, 0);
        assertFalse(activity.playerService.isPlaying());
        songs.performItemClick(null, 0, 0);
        assertTrue(activity.playerService.isPlaying());
        // Two seconds pass the first song's 1000 ms, so completion moves the player on to position
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(songs.getItemAtPosition(1), activity.playerService.getPlayingAudio());
    }

    @Test
    public void selectModeLastsWhileASongOfEitherListIsChecked() {
        ListActivity activity = open(api.url(), "group_id", 1);
        ListView wall = list(activity, R.id.wall_container);
        ListView songs = list(activity, R.id.songs_container);
        // A long click checks a song and starts select mode; after that, plain clicks toggle
        // checks instead of playing.
        wall.getOnItemLongClickListener().onItemLongClick(wall, null, 0, 0);
        assertTrue(((Audio) wall.getItemAtPosition(0)).checked);
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 0, 0);
        // Unchecking the wall song keeps select mode because the playlist song is still checked.
        wall.performItemClick(null, 0, 0);
        assertFalse(((Audio) wall.getItemAtPosition(0)).checked);
        assertTrue(activity.selectMode);
        songs.performItemClick(null, 0, 0);
        assertFalse(activity.selectMode);
        // No song was played at any point, so nothing is playing.
        assertNull(activity.playerService.getPlayingAudio());
    }

    @Test
    public void downloadSavesTheCheckedSongsIntoTheChosenFolder() throws Exception {
        ListActivity activity = open(api.url(), "group_id", 1);
        File folder = Files.createTempDirectory("chosen").toFile();
        PreferencesHelper.setPath(activity, folder.getPath());
        ListView wall = list(activity, R.id.wall_container);
        ListView songs = list(activity, R.id.songs_container);
        ((Audio) wall.getItemAtPosition(0)).url += "-gone";
        // The wall song's url was just made to fail; checking it and the playlist song puts both
        // in the download.
        wall.getOnItemLongClickListener().onItemLongClick(wall, null, 0, 0);
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 0, 0);
        // The menu handler clears select mode and starts DownloadService with both checked songs.
        shadowOf(activity).clickMenuItem(R.string.download);
        assertFalse(activity.selectMode);
        // Robolectric does not run started services on its own, so this builds and starts the one
        // just requested, with start id 1.
        Robolectric.buildService(DownloadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the downloaded file path has made its way back to the playlist's first song.
        await(() -> ((Audio) songs.getItemAtPosition(0)).file != null);
        // Band - One.mp3 comes from artist Band and title One; its contents are the stub's bytes
        // for song 1.
        assertEquals("bytes of 1", new String(Files.readAllBytes(new File(folder, "Band - One.mp3").toPath())));
        View row = songs.getAdapter().getView(0, null, songs);
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloaded).getVisibility());
        // The failed download sent no broadcast, so the wall song keeps a null file.
        assertNull(((Audio) wall.getItemAtPosition(0)).file);
    }

    @Test
    public void folderDialogKeepsARootGrantAndRefusesASubfolder() {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        // R.string.folder is also the menu item's id.
        shadowOf(activity).clickMenuItem(R.string.folder);
        shadowOf(Looper.getMainLooper()).idle();
        FoldersDialogFragment dialog = (FoldersDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("folders");
        RecyclerView recyclerView = dialog.getView().findViewById(R.id.recyclerview);
        List<TextView> rows = new ArrayList<>();
        // Binds every row by hand, since the recycler may not have laid any out in the test.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
            recyclerView.getAdapter().bindViewHolder(holder, i);
            rows.add((TextView) holder.itemView);
        }
        // The first row is the app's current folder, the second is /storage/sdcard0.
        assertEquals(List.of(PreferencesHelper.path(activity), "/storage/sdcard0"), rows.stream().map(row -> row.getText().toString()).collect(Collectors.toList()));
        // The current folder lies in the first row, so only that row is marked.
        assertTrue(rows.get(0).isSelected());
        assertFalse(rows.get(1).isSelected());

        // Tapping the storage row asks the user for a document tree.
        rows.get(1).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        String root = "content://com.android.externalstorage.documents/tree/1234-ABCD%3A";
        // A grant saved beforehand lets the test see that a refused choice clears it.
        PreferencesHelper.setSAFPath(activity, root);
        // Picking a folder under the tree root instead of the root itself is refused: the saved
        // grant is cleared, an error toast shows and the dialog stays open.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(root + "Music")).addFlags(grant));
        assertNull(PreferencesHelper.getSAFPath(activity));
        assertEquals(activity.getString(R.string.error_wrong_sdcard_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        rows.get(1).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Picking the root is accepted: the grant is saved and persisted, the download path moves
        // to a folder on that storage, and the dialog closes.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(root)).addFlags(grant));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root, PreferencesHelper.getSAFPath(activity));
        assertEquals("/storage/sdcard0/Download/BiRDCache", PreferencesHelper.getPath(activity));
        assertEquals(Uri.parse(root), activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void folderListDropsRepeatsKeepingTheFirst() {
        // Repeats are dropped and order is kept by first occurrence.
        assertEquals(List.of("/a", "/b"), new FoldersDialogFragment().deleteCopy(new ArrayList<>(List.of("/a", "/b", "/a", "/b"))));
    }
}
