/*
 * Shows wall audio for the group or friend open in ListActivity, using the same list UI and click
 * handling as SongsFragment. Results arrive in two stages tracked by more. The first
 * onCompleteWall replaces the list, scrolls to the top and requests another wall batch. The next
 * call appends that batch and requests the owner's playlist. Service listener and download
 * receiver registration follow onCreate and onDestroy as in the song list.
 */
package com.valdedex.audio.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valdedex.audio.activities.ListActivity;
import com.valdedex.audio.adapters.AudioAdapter;
import com.valdedex.audio.models.Audio;
import com.valdedex.audio.receivers.DownloadFinishedReceiver;
import com.valdedex.audio.services.AudioService;
import com.valdedex.player.R;

import java.util.List;

@SuppressLint("ValidFragment")
public class WallFragment extends Fragment implements AudioService.ListenerFragments {

    private ListView listView;
    private TextView emptyList;
    public AudioAdapter audioAdapter;
    /**
     * false means the next wall result is a fresh first batch, and true means it is appended to
     * the list.
     */
    private boolean more = false;
    private AudioService audioService;
    private DownloadFinishedReceiver downloadFinishedReceiver;

    public WallFragment( Context context,AudioService audioService, AudioAdapter audioAdapter) {
        this.audioAdapter = audioAdapter;
        this.audioService = audioService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioService.addListenerFragments(this);

        downloadFinishedReceiver = new DownloadFinishedReceiver() {
            @Override
            public void onDownloadFinished(Audio audio) {
                audioAdapter.updateAudioById(audio);

                // Forces a redraw right after the item is replaced.
                audioAdapter.notifyDataSetChanged();
            }
        };

        getActivity().registerReceiver(downloadFinishedReceiver, new IntentFilter("download_service.download_finished"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(downloadFinishedReceiver);
        audioService.removeListenerFragments(this);
        // Resets the stage so the fragment starts from a first batch again.
        more = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs_vk, container, false);

        listView = view.findViewById(R.id.list);
        listView.setAdapter(audioAdapter);
        listView.setDividerHeight(0);
        emptyList = view.findViewById(R.id.empty_list);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (((ListActivity) getActivity()).selectMode) {
                ((ListActivity) getActivity()).performCheck(position, audioAdapter);
            } else {

                if(audioAdapter.getItem(position) == ((ListActivity) getActivity()).playerService.getPlayingAudio()){
                    if(((ListActivity) getActivity()).playerService.isPlaying())
                        ((ListActivity) getActivity()).playerService.pause();
                    else ((ListActivity) getActivity()).playerService.resume();
                }else
                    ((ListActivity) getActivity()).playAllnoRefresh(position, audioAdapter);
            }
        });
        listView.setOnItemLongClickListener((parent, view12, position, id) -> {
            ((ListActivity) getActivity()).performCheck(position, audioAdapter);
            return true;
        });


        return view;
    }


    @Override
    public void onComplete(List<Audio> listaudio) {

    }

    @Override
    public void onCompleteWall(List<Audio> listaudio) {

        // First stage: replace the list instead of appending.
        if(more != true) {

            audioAdapter.setList(listaudio);
            audioAdapter.notifyDataSetChanged();

            if (audioAdapter.getCount() == 0) {
                emptyList.setVisibility(View.VISIBLE);
            } else {
                emptyList.setVisibility(View.INVISIBLE);
                if(listView != null){
                    // Scrolls back to the first item so a newly loaded wall starts at the top.
                    listView.setSelection(0);
                }
            }

            if(getActivity() != null) {
                // groupOpen is checked first, so it wins when both flags are set. Both calls ask
                // for 100 items for ListActivity.groupClickId.
                if (((ListActivity) getActivity()).groupOpen) {
                    audioService.getGroupWall(ListActivity.groupClickId, 100);
                } else if (((ListActivity) getActivity()).friendOpen) {
                    audioService.getFriendWall(ListActivity.groupClickId, 100);
                }
                ((ListActivity) getActivity()).refreshLayout.setRefreshing(true);
            }
            // Set even when neither flag is open, so the next wall result in that case is appended
            // rather than replacing the list.
            more = true;
        } else {
            // Second stage: the follow-up batch is added to the end of what the first stage
            // loaded.
            audioAdapter.addList(listaudio);
            audioAdapter.notifyDataSetChanged();
            more = false;

            // Second wall batch appended; now request the owner's playlist
            if(getActivity() != null) {
                if (((ListActivity) getActivity()).groupOpen) {
                    // Group playlists are requested with the negated id, for example 42 becomes
                    // -42; friend playlists use the id unchanged.
                    audioService.getPlaylist(-ListActivity.groupClickId);
                } else if (((ListActivity) getActivity()).friendOpen) {
                    audioService.getPlaylistFriend(ListActivity.groupClickId);
                }
            }
        }
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onDelete(String message) {

    }
}
