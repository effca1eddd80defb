package com.valdedex.audio.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A song as the music API gives it; travels in intents, so it is Serializable
 */
public class Audio implements Serializable {

    /**
     * Compared in AudioAdapter.updateAudioById to find the row to replace.
     */
    public int id;
    public int ownerId;
    public String artist;
    public String title;
    public int duration;
    public String url;
    /** The downloaded file's path, null until the song is downloaded. */
    public String file;
    /**
     * Selection state in the lists; it is serialized along with the song.
     */
    public boolean checked;

    /**
     * The opt getters give 0 or an empty string for missing keys, so a partial object never
     * throws.
     */
    public Audio(JSONObject json) {
        id = json.optInt("id");
        ownerId = json.optInt("owner_id");
        artist = json.optString("artist");
        title = json.optString("title");
        duration = json.optInt("duration");
        url = json.optString("url");
    }
}
