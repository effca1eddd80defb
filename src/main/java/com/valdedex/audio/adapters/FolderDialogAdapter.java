/*
 * Lists folder paths in a RecyclerView, marks the one folder that holds a given current path, and
 * reports a tapped folder to a listener. The mark is chosen once in the constructor; applyTheme
 * rereads the dark-theme preference and redraws, and until it is called rows use the dark colors.
 */
package com.valdedex.audio.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

/**
 * A row per folder; the folder that holds the current one is marked
 */
public class FolderDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface DragCompletedListener {
        void onDragComplete(String file);

        void onChooseComplete();
    }

    private final Activity activity;
    private final ArrayList<String> folders;
    private String current;
    private DragCompletedListener dragCompletedListener;
    private boolean dark = true;

    public FolderDialogAdapter(Activity activity, File current, ArrayList<String> folders) {
        this.activity = activity;
        this.folders = folders;
        // The longest folder that holds the current path is the one it lies in
        for (String folder : folders) {
            // Appending "/" to both sides makes matches end on a path boundary: for current
            // /storage/sdcard0/Music, folder /storage/sd fails while /storage/sdcard0 matches, and
            // between /storage and /storage/sdcard0 the longer wins. A current equal to a folder
            // also matches; if none match, nothing is marked.
            if ((current.getPath() + "/").startsWith(folder + "/") && (this.current == null || folder.length() > this.current.length())) {
                this.current = folder;
            }
        }
    }

    public void setDragCompletedListener(DragCompletedListener dragCompletedListener) {
        this.dragCompletedListener = dragCompletedListener;
    }

    public void applyTheme() {
        dark = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dark_theme", true);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inflated
        // TextView.
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String folder = folders.get(position);
        TextView text = (TextView) holder.itemView;
        text.setText(folder);
        boolean marked = folder.equals(current);
        text.setSelected(marked);
        // A marked row gets the same blue in either theme with white text; other rows get a dark
        // or white background with text to match.
        text.setBackgroundColor(marked ? 0xFF3F51B5 : dark ? 0xFF212121 : Color.WHITE);
        text.setTextColor(dark || marked ? Color.WHITE : Color.BLACK);
        text.setOnClickListener(v -> {
            // Taps made before a listener is set are ignored.
            if (dragCompletedListener != null) {
                dragCompletedListener.onDragComplete(folder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }
}
