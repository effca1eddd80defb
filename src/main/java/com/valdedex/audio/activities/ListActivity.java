/*
 * Hosts a wall list and a playlist list for one group or friend, named by the intent extras, and
 * ties them to one AudioService, one PlayerService and one AudioAdapter per list. onCreate
 * attaches both fragments, registers the activity as a service listener, then requests the first
 * wall page; pull-to-refresh repeats that request. performCheck toggles a song's check and
 * recomputes select mode over both adapters, and the download menu item hands every checked song
 * to DownloadService. onDestroy releases the player and unregisters the listener, so results that
 * arrive later no longer reach this screen.
 */
package com.valdedex.audio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdedex.audio.adapters.AudioAdapter;
import com.valdedex.audio.fragments.FoldersDialogFragment;
import com.valdedex.audio.fragments.SongsFragment;
import com.valdedex.audio.fragments.WallFragment;
import com.valdedex.audio.models.Audio;
import com.valdedex.audio.services.AudioService;
import com.valdedex.audio.services.DownloadService;
import com.valdedex.audio.services.PlayerService;
import com.valdedex.player.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shows the wall and the playlist of the group ("group_id") or friend ("friend_id") it is opened for
 */
public class ListActivity extends AppCompatActivity implements AudioService.ListenerFragments {

    /**
     * Static, so shared by every ListActivity: the last one created overwrites it. It holds the
     * group id or the friend id, whichever openWall uses.
     */
    public static int groupClickId;
    public boolean selectMode;
    public boolean groupOpen;
    public boolean friendOpen;
    public SwipeRefreshLayout refreshLayout;
    public PlayerService playerService;
    private AudioService audioService;
    private AudioAdapter wallAdapter;
    private AudioAdapter songsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        refreshLayout = findViewById(R.id.refresh);
        playerService = new PlayerService();
        audioService = new AudioService(this);
        audioService.addListenerFragments(this);
        wallAdapter = new AudioAdapter(this);
        songsAdapter = new AudioAdapter(this);
        // commitNow runs the transaction synchronously, so both fragments are attached before the
        // intent is read and the first request goes out.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.wall_container, new WallFragment(this, audioService, wallAdapter))
                .add(R.id.songs_container, new SongsFragment(songsAdapter, audioService))
                .commitNow();

        // Group wins when both extras exist, since groupClickId reads group_id and openWall checks
        // groupOpen first; with neither extra the id is 0 and openWall sends no request.
        groupOpen = getIntent().hasExtra("group_id");
        friendOpen = getIntent().hasExtra("friend_id");
        groupClickId = getIntent().getIntExtra(groupOpen ? "group_id" : "friend_id", 0);
        refreshLayout.setOnRefreshListener(this::openWall);
        openWall();
    }

    /**
     * Asks for the first wall page (offset 0); the spinner is shown only when a request was
     * actually made, and goes off in onComplete or onError.
     */
    private void openWall() {
        if (groupOpen) {
            audioService.getGroupWall(groupClickId, 0);
        } else if (friendOpen) {
            audioService.getFriendWall(groupClickId, 0);
        }
        refreshLayout.setRefreshing(groupOpen || friendOpen);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps results still pending on the service's worker from calling
        // back into this destroyed activity, for example to show an error toast.
        playerService.release();
        audioService.removeListenerFragments(this);
    }

    /**
     * Passes the adapter's own list object, so getPlayingAudio returns the very Audio shown in the
     * row; setList later swaps in a new list the player does not see, while addList grows the one
     * being played.
     */
    public void playAllnoRefresh(int position, AudioAdapter adapter) {
        playerService.playAll(adapter.list, position);
    }

    /**
     * Only the given adapter is redrawn, but selectMode is recomputed over both lists: with a wall
     * song checked, checking and then unchecking a playlist song leaves selectMode true.
     */
    public void performCheck(int position, AudioAdapter adapter) {
        Audio audio = adapter.getItem(position);
        audio.checked = !audio.checked;
        adapter.notifyDataSetChanged();
        selectMode = !checked().isEmpty();
    }

    /**
     * Gathers the wall list's checked songs first, then the playlist's, as the same objects the
     * adapters hold, so clearing their flags clears the rows.
     */
    private ArrayList<Audio> checked() {
        return Stream.concat(wallAdapter.list.stream(), songsAdapter.list.stream())
                .filter(audio -> audio.checked).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // String resource ids double as menu item ids, which onOptionsItemSelected compares
        // against.
        menu.add(Menu.NONE, R.string.download, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, R.string.folder, Menu.NONE, R.string.folder);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.folder) {
            new FoldersDialogFragment().show(getSupportFragmentManager(), "folders");
            return true;
        }
        if (item.getItemId() != R.string.download) {
            return super.onOptionsItemSelected(item);
        }
        // The checks are cleared before the songs are handed over, so the copies that come back
        // from the service are unchecked too.
        ArrayList<Audio> songs = checked();
        for (Audio audio : songs) {
            audio.checked = false;
        }
        selectMode = false;
        wallAdapter.notifyDataSetChanged();
        songsAdapter.notifyDataSetChanged();
        // With nothing checked the method still ends select mode and returns true, but starts no
        // service.
        if (!songs.isEmpty()) {
            startService(new Intent(this, DownloadService.class).putExtra("audio", songs));
        }
        return true;
    }

    /**
     * Stops the spinner when a playlist result arrives; the lists themselves are not touched here.
     */
    @Override
    public void onComplete(List<Audio> listaudio) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onCompleteWall(List<Audio> listaudio) {

    }

    /**
     * Any request error, whether an API reply or a failed connection, ends the spinner and shows
     * its message in a long toast.
     */
    @Override
    public void onError(String message) {
        refreshLayout.setRefreshing(false);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDelete(String message) {

    }
}
