/*
 * Backs a ListView of songs: each row shows "artist - title", a check box mirroring the song's
 * checked flag, and a downloaded marker shown when the song has a file path. The list field is
 * public and holds the same Audio objects that callers toggle and play.
 */
package com.valdedex.audio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdedex.audio.models.Audio;
import com.valdedex.player.R;

import java.util.ArrayList;
import java.util.List;

public class AudioAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Public and replaced wholesale by setList, so code holding the old reference keeps the old
     * list.
     */
    public List<Audio> list = new ArrayList<>();

    public AudioAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<Audio> list) {
        // Copies into a fresh ArrayList, so later changes to the caller's list do not reach the
        // adapter and addList can always append.
        this.list = new ArrayList<>(list);
    }

    public void addList(List<Audio> list) {
        this.list.addAll(list);
    }

    /**
     * Puts the given audio in place of the item with the same id, e.g. once it is downloaded
     */
    public void updateAudioById(Audio audio) {
        // Replaces every item with that id, not only the first; nothing is redrawn here, so
        // callers must notify the adapter.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == audio.id) {
                list.set(i, audio);
            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Audio getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false);
        }
        Audio audio = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(audio.artist + " - " + audio.title);
        ((CheckBox) view.findViewById(R.id.check)).setChecked(audio.checked);
        // INVISIBLE rather than GONE keeps the marker's space in the row whether or not the song
        // is downloaded.
        view.findViewById(R.id.downloaded).setVisibility(audio.file != null ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
