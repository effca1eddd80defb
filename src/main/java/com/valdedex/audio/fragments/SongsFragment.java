/*
 * Shows the audio list held by an injected AudioAdapter and keeps it in step with AudioService
 * results and download-finished broadcasts. onCreate registers the fragment as a service listener
 * and registers a broadcast receiver, and onDestroy undoes both with the same instances. Only
 * onComplete acts: it replaces the adapter's list and toggles the empty-list label. A tap toggles
 * play/pause when the item is the one playing and otherwise starts playback from that position. In
 * select mode, and on any long press, the tap goes to ListActivity.performCheck.
 */
package com.valdedex.audio.fragments;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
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

/**
 * Fragment witch show the list of audio files
 */
@SuppressLint("ValidFragment")
public class SongsFragment extends Fragment implements AudioService.ListenerFragments{

    /**
     * Static, so all instances share one pair of views and each onCreateView overwrites them with
     * the latest inflated ones.
     */
    public static ListView listView;
    public static TextView emptyList;
    public AudioAdapter audioAdapter;
    public AudioService audioService;
    DownloadFinishedReceiver downloadFinishedReceiver;

    /**
     * Adapter and service are supplied by the caller, and onCreate needs the service to be
     * non-null.
     */
    public SongsFragment(AudioAdapter audioAdapter, AudioService audioService)  {
        this.audioAdapter = audioAdapter;
        this.audioService = audioService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioService.addListenerFragments(this);

        // Swaps in the finished item by its id through updateAudioById; no notifyDataSetChanged is
        // issued here.
        downloadFinishedReceiver = new DownloadFinishedReceiver() {
            @Override
            public void onDownloadFinished(Audio audio) {
                audioAdapter.updateAudioById(audio);
            }
        };

        // The action string must match the one the download side broadcasts; onDestroy unregisters
        // this same receiver.
        getActivity().registerReceiver(downloadFinishedReceiver, new IntentFilter("download_service.download_finished"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(downloadFinishedReceiver);
        audioService.removeListenerFragments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs_vk, container, false);

        listView = view.findViewById(R.id.list);
        listView.setAdapter(audioAdapter);
        listView.setDividerHeight(0);
        emptyList = view.findViewById(R.id.empty_list);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Every branch casts the host to ListActivity, so this fragment only works inside that
            // activity.
            if (((ListActivity) getActivity()).selectMode) {
                ((ListActivity) getActivity()).performCheck(position, audioAdapter);
            } else {

                // Compares by reference, so only the very object the player holds counts as
                // playing; an equal copy starts playback again through playAllnoRefresh.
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
            // Returning true consumes the long press so the ordinary click handler does not also
            // run.
            return true;
        });

        return view;
    }


    @Override
    public void onComplete(List<Audio> listaudio) {

        // Replaces the whole list, and the empty label set in onCreateView then shows or hides on
        // the new count.
        audioAdapter.setList(listaudio);
        audioAdapter.notifyDataSetChanged();

        if(audioAdapter.getCount() == 0){
            // INVISIBLE rather than GONE keeps the label's layout space when items exist.
            emptyList.setVisibility(View.VISIBLE);
        }else emptyList.setVisibility(View.INVISIBLE);

        Log.d("WallFragment = ", "onCompleteWall");
    }

    /**
     * Wall results are ignored here; WallFragment consumes them.
     */
    @Override
    public void onCompleteWall(List<Audio> listaudio) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onDelete(String message) {

    }
}
