package com.valdedex.audio.services;

import android.media.MediaPlayer;
import android.util.Log;

import com.valdedex.audio.models.Audio;

import java.io.IOException;
import java.util.List;

/**
 * Plays a list of songs from a position, one after another
 */
public class PlayerService {

    private final MediaPlayer player = new MediaPlayer();
    private List<Audio> list;
    private int position;

    public PlayerService() {
        // Playback starts only once prepareAsync has finished preparing.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> {
            // Stops after the last song and doesn't wrap around.
            if (position + 1 < list.size()) {
                position++;
                play();
            }
        });
    }

    public void playAll(List<Audio> list, int position) {
        // Keeps the caller's list rather than a copy; getPlayingAudio depends on that.
        this.list = list;
        this.position = position;
        play();
    }

    /**
     * The downloaded file when there is one, else the song's url
     */
    private void play() {
        Audio audio = list.get(position);
        try {
            // A player that already had a source must be reset before setDataSource.
            player.reset();
            player.setDataSource(audio.file != null ? audio.file : audio.url);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("PlayerService", "can't play " + audio.url, e);
        }
    }

    /**
     * The very object of the list being played, so callers may compare by reference
     */
    public Audio getPlayingAudio() {
        // Null until playAll is first called.
        return list == null ? null : list.get(position);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.start();
    }

    public void release() {
        player.release();
    }
}
